/*
 * Shows a dialog fragment with a grid of other apps; tapping one opens its store page through a
 * market URI. When the view is created, a background loader reads one JSON object per line from a
 * cached file in the cache directory, or from a bundled raw resource when no cache exists. The
 * loader drops entries that are not live, that are the host app itself or that are already
 * installed, sorts the rest by priority and keeps at most nine. Its callback fills the list the
 * grid adapter reads and then starts a thread that downloads a fresh list into the cache, to be
 * read the next time. The loader reads the static random source set in onCreate, so onCreate has
 * to run before the view is created.
 */
package com.elsavik.promo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class CrossAppDialog extends AppCompatDialogFragment {
    /**
     * Shared with the adapter, which gets this same list instance, so the loader callback changes
     * it in place and notifyDataSetChanged then shows the change.
     */
    private List<AppInfo> apps = null;
    private GridView gridView = null;
    private AppListAdapter adapter = null;
    /**
     * Upper bound on the entries kept after sorting; selectTopApps stops adding once the list
     * reaches this size.
     */
    private static final int MAX_APPS = 9;
    /**
     * Static so the static nested loader can read it; reseeded from the clock in each onCreate and
     * used to replace x-x-x markers with a number from 0 to 1999.
     */
    private static Random random = null;
    private static final int RANDOM_BOUND = 2000;

    private ConfirmListener listener;

    /**
     * Returns this so the listener can be set while building the dialog.
     */
    public CrossAppDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        random = new Random(System.currentTimeMillis());
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_crs_apps_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView) view.findViewById(R.id.grid_view);

        // Starts empty, so the grid shows nothing until the loader calls back.
        apps = new ArrayList<>();
        adapter = new AppListAdapter(getActivity(), apps);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View parent, int position, long id) {
                // The position indexes the same list the adapter draws from, so a click maps to
                // the shown item.
                AppInfo appInfo = apps.get(position);
                openMarket(getContext(), appInfo.packageId);
            }
        });
        gridView.setAdapter(adapter);

        //load app list from the cached or bundled file
        new AppListLoader(new AppListLoader.AppListCallback() {
            // Runs on the main thread through onPostExecute; the loader's list is copied into the
            // dialog's list. The download starts only after the local list has been read, so the
            // new file is used the next time the dialog opens.
            public void onAppListLoaded(List<AppInfo> apps) {
                CrossAppDialog.this.apps.clear();
                CrossAppDialog.this.apps.addAll(apps);
                CrossAppDialog.this.adapter.notifyDataSetChanged();

                //request new files
                downloadAppList(getContext());
            }
        }, getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "loc666666666screen");

        //set listener
        getView().findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // The dialog is dismissed before the listener runs.
                if (listener != null) listener.onConfirm();
            }
        });
        getView().findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //hide text message
        if (isCancelable()) {
            // The message is hidden for a cancelable dialog and shown only when the dialog cannot
            // be cancelled.
            getView().findViewById(R.id.text_msg).setVisibility(View.GONE);
        }
    }

    /**
     * Appends the package id to the market details URI and starts an ACTION_VIEW activity; if no
     * activity handles that URI, startActivity throws ActivityNotFoundException, and nothing here
     * catches it.
     */
    public static void openMarket(Context context, String packId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packId));
        context.startActivity(intent);
    }

    /**
     * One parsed line of the list, filled from the JSON keys prio, title, id and icon_url;
     * priority defaults to 0.
     */
    private static class AppInfo {
        public int priority = 0;
        public String packageId;
        public String title;
        public String iconUrl;
        public String description;
    }

    /**
     * Reads the owner's list directly and keeps no copy of it, so it shows any change once
     * notified.
     */
    private static class AppListAdapter extends BaseAdapter {
        private List<AppInfo> apps = null;
        private Context context = null;

        public AppListAdapter(Context context, List<AppInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the item layout and keeps its views in a tag; a recycled row
            // reuses that holder, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lib_crs_app_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                holder.label = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo app = apps.get(position);
            holder.label.setText(app.title);
            // Glide loads the icon asynchronously; the default drawable shows while it loads and
            // when it fails, and dontAnimate skips the fade when a recycled row gets a new image.
            Glide.with(context)
                    .load(app.iconUrl)
                    .placeholder(R.drawable.lib_crs_default_app)
                    .error(R.drawable.lib_crs_default_app)
                    .dontAnimate()
                    .fitCenter()
                    .into(holder.icon);
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Parses the list off the main thread into its own apps field and hands that list to the
     * callback in onPostExecute; loadAppList returns null on every path, so the String result
     * carries nothing.
     */
    private static class AppListLoader extends AsyncTask<String, Void, String> {
        public static interface AppListCallback {
            public void onAppListLoaded(List<AppInfo> apps);
        }

        Context context = null;
        AppListCallback listener = null;
        List<AppInfo> apps = new ArrayList<>();
        /**
         * Read in the constructor so the loader can skip the host app's own entry.
         */
        String packageName = "";

        public AppListLoader(AppListCallback listener, Context context) {
            this.listener = listener;
            this.context = context;
            this.packageName = context.getPackageName();
        }

        @Override
        protected String doInBackground(String... urls) {
            return loadAppList(urls);
        }

        /**
         * Prefers the downloaded copy in the cache directory and falls back to the bundled raw
         * resource. If neither can be opened, it returns before parsing and leaves apps empty, so
         * the callback gets an empty list.
         */
        protected String loadAppList(String... urls) {
            try {
                BufferedReader in = null;

                try {
                    File restoredFile = new File(context.getCacheDir(), "cross_apps.txt.replace");
                    if (restoredFile.exists()) {
                        in = new BufferedReader(new InputStreamReader(new FileInputStream(restoredFile)));
                    }
                    else {
                        InputStream stream = context.getResources().openRawResource(R.raw.cross_apps_txt_replace);
                        in = new BufferedReader(new InputStreamReader(stream));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                String line = null;
                // Each line is parsed on its own; a line that fails to parse or lacks a required
                // key is logged and skipped, and the lines after it are still read.
                while ((line = in.readLine()) != null) {
                    try {
                        // Every x-x-x in one line gets the same number: a line with two markers,
                        // say, gets 1375 in both places, and the next line draws a new number.
                        line = line.replaceAll("x-x-x", "" + random.nextInt(RANDOM_BOUND));

                        JSONObject json = new JSONObject(line);
                        AppInfo app = new AppInfo();
                        app.priority = json.getInt("prio");
                        app.title = json.getString("title");
                        app.packageId = json.getString("id");
                        app.iconUrl = json.getString("icon_url");
                        // getString and getInt throw when res_id or is_live is missing, so such a
                        // line is skipped.
                        final String resId = json.getString("res_id");
                        int isLive = json.getInt("is_live");
                        // Only is_live 0 drops a line; any other value keeps it.
                        if (isLive == 0) continue; //not active apps

                        //from resource
                        try {
                            // Replaces the JSON title with the string resource named by res_id;
                            // when no such resource exists the lookup throws, and the JSON title
                            // stays.
                            app.title = getStringResource(context, resId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //it is current application
                        if (app.packageId.equalsIgnoreCase(packageName)) continue;

                        //already installed
                        if (isAppInstalled(app.packageId, context)) continue;

                        // Only entries that passed every filter above reach the list.
                        apps.add(app);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                in.close();

                //sort by priority
                sortByPriority(apps);

                //select top apps
                selectTopApps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies the sorted list and refills apps with its first MAX_APPS entries: 12 sorted
         * entries leave the top 9, and 5 leave all 5. An empty source gives an empty list.
         */
        private void selectTopApps() {
            List<AppInfo> source = new ArrayList<>();
            source.addAll(apps);
            apps.clear();

            for (int i=0; i<source.size(); i++) {
                this.apps.add(source.get(i));
                if (apps.size() >= MAX_APPS) break;
            }
        }

        /**
         * Sorts in place, highest priority first: for priorities 3 and 7, compare returns 7 - 3 =
         * 4, so 7 comes first. Collections.sort is stable, so entries with equal priority keep
         * their file order.
         */
        private void sortByPriority(List<AppInfo> apps) {
            Collections.sort(apps, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareApps((AppInfo) o1, (AppInfo) o2);
                }

                public int compareApps(AppInfo o1, AppInfo o2) {
                    int v1 = o1.priority;
                    int v2 = o2.priority;
                    return v2 - v1;
                }
            });
        }

        @Override
        public void onPostExecute(String result) {
            deliverResult(result);
        }

        public void deliverResult(String data) {
            if (listener != null) listener.onAppListLoaded(apps);
        }

        private final static String AUTH_TOKEN = "YOUR_SECRET";
        private String giftCodeUrl = "http://elsavik.example:8998/ws/giftcode";

        /**
         * Looks the name up among the host package's string resources; an unknown name gives
         * identifier 0, getString then throws, and the caller catches that.
         */
        private static String getStringResource(Context context, String id) {
            String packageName = context.getPackageName();
            int identifier = context.getResources().getIdentifier(id, "string", packageName);
            return context.getString(identifier);
        }

        public static final String CROSS_APPS_URL = "http://elsavik.example/apps/cross_apps.txt";
    }

    /**
     * A package counts as installed when the package manager returns info for it and as absent on
     * NameNotFoundException; any other exception reaches the loader's per-line catch, which skips
     * that line.
     */
    public static boolean isAppInstalled(String packageId, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    //background thread to download app list
    public static void downloadAppList(final Context context) {
        (new Thread(new Runnable() {
            public void run() {
                // Both start null so the finally block closes only the streams that were opened.
                BufferedReader in = null;
                FileOutputStream outputStream = null;
                //written beside the cache file and moved over it only when whole, so a dropped
                //download leaves the last good list
                File partFile = new File(context.getCacheDir(), "cross_apps.txt.replace.part");
                final String URL_CROSS_APPS = "http://elsavik.example/apps/cross_apps.txt.replace.v2";
                try {
                    URL url = new URL(URL_CROSS_APPS);
                    URLConnection connection = url.openConnection();
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    outputStream = new FileOutputStream(partFile);

                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // Each line is written back followed by one separator, which keeps the
                        // one-object-per-line form the loader reads; a last line without a newline
                        // gains one.
                        outputStream.write(line.getBytes());

                        // System.lineSeparator exists only from API 19, so older versions write
                        // the newline directly; on Android both write \n.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            outputStream.write(System.lineSeparator().getBytes()); //1 new line character
                        } else {
                            outputStream.write("\n".getBytes()); //1 new line character
                        }
                    }

                    // Closed before the rename so every byte is in the file; closing again in
                    // finally does nothing more.
                    outputStream.flush();
                    outputStream.close();
                    partFile.renameTo(new File(context.getCacheDir(), "cross_apps.txt.replace"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (outputStream != null) outputStream.close();
                        if (in != null) in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        })).start();
    }

    /**
     * Called after the yes button has dismissed the dialog.
     */
    public interface ConfirmListener {
        public void onConfirm();
    }
}
