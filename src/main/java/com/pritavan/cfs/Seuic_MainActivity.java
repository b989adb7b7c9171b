/*
 * Runs a timed RFID scan on a handheld UHF reader, looks the scanned ids up on a web API, and
 * hands the chosen seal on to MainActivity. On create, InitTask opens the reader in the background
 * and starts the first scan. Scanner then collects unique ids into tempDatas until the configured
 * time runs out or Stop sets endtime to 0. stopInventory joins those ids into TID and starts
 * JSONAsyncTask, which posts them and fills the list from the reply. Tapping a row stores its
 * SealNo and TID in preferences before opening MainActivity; a reply with only one entry does this
 * on its own.
 */
package com.pritavan.cfs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.seuic.uhf.EPC;
import com.seuic.uhf.UHFService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Seuic_MainActivity extends AppCompatActivity {
    public UHFService mDevice;
    private long time;
    private float volumnRatio;
    /**
     * True while a Scanner run is active. stopInventory acts only when it is set, and clears it.
     */
    private boolean loopFlag = false;
    private int inventoryFlag = 1;
    private SoundPool soundPool;
    /**
     * These are volatile because Scanner reads endtime on its background thread while readTag
     * writes 0 to it from the UI thread to end the loop.
     */
    private volatile long starttime, endtime;
    private AudioManager am;
    private CheckBox cbFilter;
    private ViewGroup layout_filter;
    private List<EPC> mEPCList;
    public static final int MAX_LEN = 128;
    public static final String TAG_TID = "tagTID";
    /**
     * Rebuilt for each request in JSONAsyncTask, so it only ever holds the fields of the latest
     * post.
     */
    private HashMap<String, String> map;
    private int total;
    private CustomAdapter adapter;
    ArrayList<DataModel> dataModels;
    ListView list;
    Preference preference;
    private static final String TAG = "UHFReadTagFragment";
    /**
     * Unique ids of the current scan, kept in the order they were first read. Scanner fills it
     * through addTIDToList, and readTag empties it at the start of each scan.
     */
    private List<String> tempDatas = new ArrayList<>();
    Button BtInventory;
    /**
     * TID holds different values in turn: first the comma-joined ids that stopInventory builds for
     * the request, then each returned entry's TID as the reply is parsed, ending with the last
     * one.
     */
    String TID = "", Result = "";

    HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    BroadcastReceiver MyReceiver = null;
    /**
     * After a reply is parsed, this holds the seal number of the last entry in the list.
     */
    String SealNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);
        // The receiver is only created here; onResume registers it and onPause unregisters it.
        MyReceiver = new MyReceiver();
        preference = new Preference(Seuic_MainActivity.this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        BtInventory = findViewById(R.id.BtInventory);
        list = findViewById(R.id.list);
        BtInventory.setOnClickListener(new BtInventoryClickListener());
        initSound();
        initUHF();
        // A tap stores the tapped row's SealNo and TID under the same preference keys that the
        // single-result case uses, then opens MainActivity.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                DataModel dataModel = dataModels.get(position);
                preference.setStr("SealNo", dataModel.SealNo);
                preference.setStr("TID", dataModel.TID);
                startActivity(new Intent(Seuic_MainActivity.this, MainActivity.class));
            }
        });
    }

    public void broadcastIntent() {
        registerReceiver(MyReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * If getInstance throws, its message is shown in a toast and no task runs. Otherwise the
     * reader is opened later by InitTask, off the UI thread.
     */
    public void initUHF() {
        try {
            mDevice = UHFService.getInstance();
        } catch (Exception ex) {
            toastMessage(ex.getMessage());
            return;
        }
        if (mDevice != null) {
            new InitTask().execute();
        }
    }

    public void toastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void initSound() {
        // Allows up to 10 streams on the music stream, so playback follows the media volume;
        // playSound reads that stream's level.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        // Key 1 is the read beep and key 2 is the error sound; playSound looks its id up by these
        // keys.
        soundMap.put(1, soundPool.load(this, R.raw.barcodebeep, 1));
        soundMap.put(2, soundPool.load(this, R.raw.serror, 1));
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public void startScaning() {
        // readTag clears tempDatas when a scan starts, so every scan starts with no ids.
        readTag();
    }

    /**
     * The left and right volumes match the device's media level. For example, a current volume of
     * 6 with a maximum of 15 gives 6 / 15 = 0.4.
     */
    public void playSound(int id) {
        float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumnRatio = audioCurrentVolume / audioMaxVolume;
        try {
            soundPool.play(soundMap.get(id), volumnRatio, volumnRatio, 1, 0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the id was newly added. Null, empty and already-listed ids are
     * rejected, so tempDatas holds no duplicates and no empty entries.
     */
    private boolean addTIDToList(String TID) {
        boolean result = false;
        if (StringUtils.isNotEmpty(TID)) {
            if (checkIsExist(TID) == -1) {
                tempDatas.add(TID);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the index of an exact match in tempDatas, or -1 when there is none. Empty input
     * returns -1 without searching.
     */
    public int checkIsExist(String strEPC) {
        if (StringUtils.isEmpty(strEPC)) {
            return -1;
        }
        return searchFromBothEnds(tempDatas, strEPC);
    }

    // Scans the list from both ends towards the middle
    static int searchFromBothEnds(List<String> array, String src) {
        int left = 0;
        int right = array.size() - 1;
        // With 5 items, the loop checks indices 0 and 4, then 1 and 3, then 2 only once, because
        // the left != right test skips the second check. On an empty list, right starts at -1, so
        // the loop never runs and -1 is returned.
        while (left <= right) {
            if (compareString(array.get(left), src)) {
                return left;
            }
            if (left != right) {
                if (compareString(array.get(right), src)) {
                    return right;
                }
            }
            left++;
            right--;
        }
        return -1;
    }

    /**
     * Both arguments must be non-null. Different lengths or hash codes reject a pair early;
     * otherwise the characters are compared one by one, so the result matches exact string
     * equality.
     */
    static boolean compareString(String one, String two) {
        if (one.length() != two.length()) {
            return false;
        }
        if (one.hashCode() != two.hashCode()) {
            return false;
        }
        char[] value1 = one.toCharArray();
        char[] value2 = two.toCharArray();
        int size = value1.length;
        for (int k = 0; k < size; k++) {
            if (value1[k] != value2[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clearing the list and hiding it when a scan starts keeps results from an earlier lookup from
     * showing during a new scan. Stopping only ends Scanner's loop; its onPostExecute then posts
     * the ids read so far.
     */
    private void readTag() {
        // The button label doubles as the scan state. The idle label starts a scan; any other
        // label means a scan is running, so a press stops it.
        if (BtInventory.getText().equals(
                getString(R.string.btInventory))) {
            tempDatas.clear();
            list.setAdapter(null);
            list.setVisibility(View.GONE);
            TID = "";
            BtInventory.setText(getString(R.string.title_stop_Inventory));
            new Scanner().execute();
        } else {
            // Setting endtime to 0 makes Scanner's loop condition false on its next check. The
            // task then ends through onPostExecute, which calls stopInventory.
            endtime = 0;
        }
    }

    /**
     * Reads 12 words from memory bank 2, starting at word 0, of the tag with the given EPC, using
     * a password parsed from "00000000". Returns an empty string when the read fails; on success,
     * all whitespace is stripped from the hex text.
     */
    private String getTidMemory(String EPCID) {
        String newTID = "";
        byte btMemBank;
        byte btWordAddr = 0;
        byte btWordLen = 12;
        byte[] btData = new byte[MAX_LEN];
        String str_password = "00000000";
        byte[] btPassword = new byte[16];
        BaseUtil.getHexByteArray(str_password, btPassword,
                btPassword.length);
        btMemBank = 2;
        byte[] EPC = BaseUtil.getHexByteArray(EPCID);
        boolean success = mDevice.readTagData(EPC, btPassword, btMemBank,
                btWordAddr, btWordLen, btData);
        if (success) {
            String data = BaseUtil.getHexString(btData, btWordLen, " ");
            newTID = data.replaceAll("\\s+", "");
        }
        return newTID;
    }

    private void stopInventory() {
        // The guard makes a second call do nothing once the scan has already been stopped.
        if (loopFlag) {
            // TID is reset before joining, because it may still hold the last entry of a previous
            // reply.
            TID = "";
            loopFlag = false;
            if (BtInventory.getText().equals(getString(R.string.title_stop_Inventory))) {
                BtInventory.setText(getString(R.string.btInventory));
            }
            if (tempDatas.size() > 0) {
                // For example, ids A1 and B2 are joined into TID as "A1,B2".
                for (int i = 0; i < tempDatas.size(); i++) {
                    if (TID.equals("")) {
                        TID = tempDatas.get(i);
                    } else {
                        TID = TID + "," + tempDatas.get(i);
                    }
                }
                // The lookup is only requested when at least one id was read; otherwise the user
                // just gets an alert.
                new JSONAsyncTask().execute();
            } else {
                UIHelper.alert(Seuic_MainActivity.this,
                        "Alert", "No TID Found", R.drawable.ic_baseline_warning_24);
            }

        }
    }

    /**
     * Builds a form body such as TID=A1%2CB2&Brand=X, with keys and values URL-encoded as UTF-8.
     * The order of the pairs follows HashMap iteration, so it is not fixed.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here balances the registration made in onResume each time the screen is
        // shown.
        unregisterReceiver(MyReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the reader and nulling the field keeps later code from using a closed device.
        // The sound pool is released afterwards.
        if (mDevice != null) {
            mDevice.close();
            mDevice = null;
        }
        releaseSoundPool();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown: keycode" + keyCode);
        // F12 toggles a scan the same way the on-screen button does.
        if (keyCode == KeyEvent.KEYCODE_F12) {
            startScaning();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns to FirstScreen and finishes this activity instead of doing the default
            // back handling.
            startActivity(new Intent(this, FirstScreen.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class BtInventoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startScaning();
        }
    }

    public class InitTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog mypDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // Closing first means open always starts from a closed reader, and the result of open
            // alone decides success.
            mDevice.close();
            return mDevice.open();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mypDialog.cancel();

            if (!result) {
                Toast.makeText(Seuic_MainActivity.this, "init fail",
                        Toast.LENGTH_SHORT).show();
            } else {
                // On success, the reader power is set to 30 and a scan starts at once, with no
                // button press.
                mDevice.setPower(30);
                startScaning();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mypDialog = new ProgressDialog(Seuic_MainActivity.this);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("init...");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();


        }

    }

    class JSONAsyncTask extends AsyncTask<String, String, String> {
        ProgressDialog mypDialog;
        URL url;
        String result;
        JSONObject jsonObject;
        JSONArray ESealList;
        JSONObject json_data;


        @Override
        protected String doInBackground(String... params) {
            try {
                // The endpoint is the stored APIURL base with /GETCFSESealList appended.
                url = new URL(preference.getStr("APIURL") + "/GETCFSESealList");
                HttpURLConnection urlConnection;
                if (url.getProtocol().toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    // HTTPS connections use the socket factory of the default SSLContext; plain
                    // HTTP skips this step.
                    https.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
                    urlConnection = https;
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body sends the joined ids together with the stored Brand and DeviceIMEI
                // values.
                map = new HashMap<>();
                map.put("TID", TID);
                map.put("Brand", preference.getStr("Brand"));
                map.put("DeviceIMEI", preference.getStr("DeviceIMEI"));
                writer.write(getPostDataString(map));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 yields the code and its message, e.g. "404 Not Found".
                // That fails JSON parsing in onPostExecute and is shown as the alert text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    result = sb.toString();
                    br.close();
                } else {
                    result = responseCode + " " + urlConnection.getResponseMessage();
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                // Any exception leaves its message as the result, which onPostExecute shows as the
                // alert text once JSON parsing fails.
                result = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mypDialog.cancel();

            try {
                // The reply must be a JSON object. Anything else, such as error text or a status
                // line, falls into the catch and is shown raw in the alert.
                jsonObject = new JSONObject(s);

                // The reply needs a Success key, after which the boolean Status picks the branch.
                // A missing Success key or a false Status shows the reply's Msg text instead.
                if (jsonObject.has("Success")) {
                    if (jsonObject.getBoolean("Status")) {
                        if (jsonObject.has("ESealList")) {
                            ESealList = jsonObject.getJSONArray("ESealList");
                            dataModels = new ArrayList<>();
                            // Every entry must have SealNo and TID. A missing key throws, which
                            // ends in the catch alert showing the raw reply.
                            for (int i = 0; i < ESealList.length(); i++) {
                                SealNo = "";
                                TID = "";
                                json_data = ESealList.getJSONObject(i);
                                SealNo = json_data.getString("SealNo");
                                TID = json_data.getString("TID");
                                dataModels.add(new DataModel(SealNo, TID));
                            }
                            adapter = new CustomAdapter(dataModels, Seuic_MainActivity.this);
                            list.setAdapter(adapter);
                            list.setVisibility(View.VISIBLE);
                            // With exactly one entry, SealNo and TID still hold that entry's
                            // values, so it opens directly; the list is filled anyway.
                            if (ESealList.length() == 1) {
                                preference.setStr("SealNo", SealNo);
                                preference.setStr("TID", TID);
                                startActivity(new Intent(Seuic_MainActivity.this, MainActivity.class));
                            }
                        }
                    } else {
                        UIHelper.alert(Seuic_MainActivity.this,
                                "Alert", jsonObject.getString("Msg"), R.drawable.ic_baseline_warning_24);
                    }
                } else {
                    UIHelper.alert(Seuic_MainActivity.this,
                            "Alert", jsonObject.getString("Msg"), R.drawable.ic_baseline_warning_24);
                }
            } catch (Exception e) {
                UIHelper.alert(Seuic_MainActivity.this,
                        "Alert", s, R.drawable.ic_baseline_warning_24);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mypDialog = new ProgressDialog(Seuic_MainActivity.this);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("Loading\nPlease Wait");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();


        }
    }

    class Scanner extends AsyncTask<String, String, String> {
        ProgressDialog mypDialog;
        String result;

        @Override
        protected String doInBackground(String... params) {
            try {
                // loopFlag marks the scan as running before the reader settings are applied on
                // every scan, so a reader error there still lets stopInventory reset the button.
                loopFlag = true;
                // These reader parameters are applied again at the start of every scan.
                mDevice.setParameters(0x08, 1);
                mDevice.setParameters(0x0C, 1);
                starttime = System.currentTimeMillis();
                // ScanFor is stored in seconds. For example, a value of 5 sets endtime 5000 ms
                // after the start.
                endtime = starttime + ((preference.getInt("ScanFor")) * 1000);
                // Keep inventorying tags until the configured scan time has elapsed or Stop sets
                // endtime to 0
                while (starttime <= endtime) {
                    EPC tagEpc = new EPC();
                    // Each pass makes one inventory attempt. Every non-empty id beeps, but
                    // addTIDToList drops any id that is already listed.
                    if (mDevice.inventoryOnce(tagEpc, 100)) {
                        String EPC = tagEpc.getId();
                        if (EPC != null && !EPC.equals("")) {
                            playSound(1);

                            // Keep only the last 24 hex characters
                            if(EPC.length()>24) {
                                // A 28-character id has its first 4 characters dropped.
                                EPC = EPC.substring(EPC.length() - 24);
                            }
                            addTIDToList(EPC);
                        }
                    }
                    // Refreshing starttime on every pass is what lets the loop end once the clock
                    // passes endtime.
                    starttime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // The error sound plays and the message is returned, but onPostExecute ignores it
                // and stops the scan the same way.
                playSound(2);
                result=e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mypDialog.cancel();
            // stopInventory resets the button and either sends the ids or alerts that none were
            // found.
            stopInventory();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mypDialog = new ProgressDialog(Seuic_MainActivity.this);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("Loading\nPlease wait while scanning");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();
        }
    }
}
