/*
 * Reads UHF RFID tags for a timed window, collects their distinct TIDs, posts them to a server and
 * lists the seals it returns; picking one stores SealNo and TID in preferences and opens
 * MainActivity. onCreate sets up sounds and the reader, and InitTask initializes the reader off
 * the UI thread and then starts the first scan. The button, F9 and that first start all go through
 * readTag, which launches Scanner; Scanner's completion calls stopInventory, which joins the TIDs
 * and runs JSONAsyncTask. tempDatas, TID, loopFlag and endtime are shared between the UI thread
 * and these tasks' worker threads.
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

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class Scanning extends AppCompatActivity {

    private static final String TAG = "UHFReadTagFragment";
    public static final String TAG_TID = "tagTID";
    private ViewGroup layout_filter;
    Button BtInventory;
    /**
     * Set true when Scanner's background loop begins and cleared by stopInventory, so a later
     * stopInventory call does nothing until the next scan sets it again.
     */
    private boolean loopFlag = false;
    private int inventoryFlag = 1;
    /**
     * Distinct TIDs of the current scan in first-read order; filled from Scanner's worker thread,
     * cleared by readTag and joined by stopInventory.
     */
    private List<String> tempDatas = new ArrayList<String>();
    ListView list;
    public ArrayList<HashMap<String, String>> tagList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> map;
    /**
     * Holds the comma-joined TIDs sent to the server; JSONAsyncTask's onPostExecute later
     * overwrites it with each returned entry's TID.
     */
    String TID = "";
    String Result = "";

    Preference preference;

    public RFIDWithUHFUART mReader;
    private long time;
    private CheckBox cbFilter;
    private SoundPool soundPool;
    HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    private float volumnRatio;
    private AudioManager am;
    private CustomAdapter adapter;
    /**
     * Rebuilt from each server reply; its positions match the list rows because the adapter is
     * built from this same list, which the item click relies on.
     */
    ArrayList<DataModel> dataModels;

    private long starttime;
    /**
     * volatile because readTag writes 0 on the UI thread to end Scanner's loop on its worker
     * thread, and the loop must see that write.
     */
    private volatile long endtime;
    private int total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);

        // The receiver must exist before onResume's broadcastIntent registers it; onPause
        // unregisters it.
        MyReceiver = new MyReceiver();

        preference = new Preference(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        BtInventory = findViewById(R.id.BtInventory);
        list = findViewById(R.id.list);

        BtInventory.setOnClickListener(new BtInventoryClickListener());

        // Sounds are set up before the reader, so the pool exists by the time InitTask's
        // completion starts the first scan and reads call playSound.
        initSound();
        initUHF();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes dataModels directly; the chosen seal is stored under
                // the same keys the single-result path in JSONAsyncTask uses.
                DataModel dataModel = dataModels.get(i);

                preference.setStr("SealNo", dataModel.SealNo);
                preference.setStr("TID", dataModel.TID);

                startActivity(new Intent(Scanning.this, MainActivity.class));

            }
        });

    }

    /**
     * Registers for the platform's connectivity-change broadcast; what happens when it arrives is
     * decided by MyReceiver.
     */
    public void broadcastIntent() {
        /*
         * BroadCast Intent if lost Connectivity
         * */
        registerReceiver(MyReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A getInstance error ends setup with a toast and leaves mReader null; otherwise
     * initialization continues on InitTask's worker thread, whose success starts the first scan
     * without any user action.
     */
    public void initUHF(){
        try {
            mReader = RFIDWithUHFUART.getInstance();
        } catch (Exception ex) {
            toastMessage(ex.getMessage());
            return;
        }

        if (mReader != null) {
            new InitTask().execute();
        }
    }

    BroadcastReceiver MyReceiver = null;

    /**
     * Holds the last SealNo parsed from a reply; with a single entry that value is the one saved
     * to preferences.
     */
    String SealNo = "";

    /**
     * Shows a spinner while the reader is freed and initialized off the UI thread, then configures
     * the reader and starts scanning.
     */
    public class InitTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog mypDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // The reader is freed before init, so init runs on a released reader each time the
            // activity sets up.
            mReader.free();
            return mReader.init();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The spinner from onPreExecute is closed before either outcome is handled.
            mypDialog.cancel();

            if (!result) {
                Toast.makeText(Scanning.this, "init fail", Toast.LENGTH_SHORT).show();
            } else {
                // Power and EPC+TID mode are set before the first scan so tag reads carry the TID
                // that addTIDToList collects.
                mReader.setPower(30);
                mReader.setEPCAndTIDMode();
                startScaning();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mypDialog = new ProgressDialog(Scanning.this);
            // set progress bar message
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("init...");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();
        }
    }

    /**
     * Each click either starts a scan or ends the running one, as readTag decides from the button
     * text.
     */
    public class BtInventoryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startScaning();
        }

    }

    public void toastMessage(String str){
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    private void initSound(){
        // Up to 10 streams play at once on the music stream; soundMap keys 1 and 2 are the ids
        // playSound looks clips up by.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundMap.put(1, soundPool.load(this, R.raw.barcodebeep, 1));
        soundMap.put(2, soundPool.load(this, R.raw.serror, 1));
        am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Nulling the field after release keeps a repeated call from releasing the pool twice.
     */
    private void releaseSoundPool(){
        if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * The button, the F9 key and InitTask's success all route here.
     */
    public void startScaning(){
        readTag();
    }

    /**
     * Plays at the music stream's current level, e.g. level 6 of a maximum 15 gives 0.4 for both
     * channels. Runs on Scanner's worker thread for each tag read.
     */
    public void playSound(int id) {
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumnRatio = volumnCurrent / audioMaxVolumn;

        try {
            // An id missing from soundMap unboxes null and throws, as does a released pool; the
            // catch keeps the scan loop running either way.
            soundPool.play(soundMap.get(id), volumnRatio, volumnRatio, 1, 0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty TIDs are dropped and repeats ignored, so tempDatas keeps one entry per tag, in
     * first-read order.
     */
    private void addTIDToList(String tid){
        if(StringUtils.isNotEmpty(tid)){
            if (checkIsExist(tid) == -1){
                tempDatas.add(tid);
            }
        }
    }

    /**
     * Returns the index of epc in tempDatas, or -1 when it is absent or empty; the search is
     * linear, so each read costs more as more tags are seen.
     */
    public int checkIsExist(String epc){
        if(StringUtils.isEmpty(epc)){
            return -1;
        }

        return searchFromBothEnds(tempDatas, epc);
    }

    // Scans the list from both ends toward the middle; returns the index of src or -1.
    static int searchFromBothEnds(List<String> array, String src) {
        // With 5 items the checks run at 0 and 4, then 1 and 3, then 2 alone; the left != right
        // test keeps the middle item from being compared twice. An empty list gives right = -1 and
        // returns -1 at once.
        int left = 0, right = array.size() - 1;
        while (left <= right) {
            if (compareString(array.get(left), src))
                return left;
            if (left != right) {
                if (compareString(array.get(right), src))
                    return right;
            }
            left++;
            right--;
        }
        return -1;
    }

    // Compares length and hash code first, then the characters.
    static boolean compareString(String str1, String str2) {
        // Different lengths can never be equal; equal hash codes still need the character loop,
        // since different strings can share a hash.
        if (str1.length() != str2.length()) {
            return false;
        }
        if (str1.hashCode() != str2.hashCode()) {
            return false;
        }
        char[] value1 = str1.toCharArray();
        char[] value2 = str2.toCharArray();
        for (int k = 0, size = value1.length; k < size; k++) {
            if (value1[k] != value2[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starting clears the previous results and the joined TID string. Stopping only ends Scanner's
     * loop; its onPostExecute then calls stopInventory, which posts the TIDs collected so far.
     */
    private void readTag() {
        // The button label is the scan state: the start label means idle, any other label means a
        // scan is running.
        if (BtInventory.getText().equals(this.getString(R.string.btInventory))) {
            tempDatas.clear();
            // The previous reply's rows are removed and hidden before the new scan begins.
            list.setAdapter(null);
            list.setVisibility(View.GONE);
            TID = "";

            // The reader must start inventory before Scanner polls its buffer; on failure
            // stopInventory runs, which acts only if loopFlag is still set.
            if (mReader.startInventoryTag()) {
                BtInventory.setText(this.getString(R.string.title_stop_Inventory));
                new Scanner().execute();
            } else {
                stopInventory();
            }
        } else {
            // 0 makes starttime <= endtime false at the worker thread's next check, ending the
            // loop early.
            endtime = 0;
        }
    }

    private void stopInventory() {
        if (loopFlag) {
            loopFlag = false;
            // The button returns to its start label only when the reader confirms the stop.
            if (mReader.stopInventory()) {
                BtInventory.setText(this.getString(R.string.btInventory));
            }

            // e.g. tempDatas [A, B, C] joins to "A,B,C"; the empty-string test relies on readTag
            // having reset TID before the scan.
            if (tempDatas.size() > 0) {
                for(int i = 0; i < tempDatas.size(); i++) {
                    if (TID.equals("")) {
                        TID =  tempDatas.get(i);
                    } else {
                        TID = TID + "," + tempDatas.get(i);
                    }
                }
                new JSONAsyncTask().execute();
            } else {
                // A scan with no readable TID posts nothing to the server.
                UIHelper.alert(this, "Alert", "No TID Found", R.drawable.ic_baseline_warning_24);
            }
        }
    }

    /**
     * Polls the reader buffer until ScanFor seconds have passed, e.g. 2 gives a 2000 ms window, or
     * until Stop sets endtime to 0.
     * With ScanFor unset (0) the window is 0 ms, but the loop still runs once.
     */
    class Scanner extends AsyncTask<String, String, String> {

        ProgressDialog mypDialog;

        String result;

        @Override
        protected String doInBackground(String... params) {
            try {
                // Set here, on the worker thread, so stopInventory knows a scan ran.
                loopFlag = true;
                starttime = System.currentTimeMillis();
                // ScanFor is read from preferences, where Settings stores it in seconds.
                endtime = starttime + (preference.getInt("ScanFor") * 1000);
                while (starttime <= endtime) {
                    // readTagFromBuffer returns null when no tag is waiting; the loop keeps
                    // polling without pause until the window ends.
                    UHFTAGInfo res = mReader.readTagFromBuffer();
                    if (res != null) {
                        String tid = res.getTid();
                        addTIDToList(tid);
                        // A beep sounds for every read, including repeats that addTIDToList drops.
                        playSound(1);
                    }

                    starttime = System.currentTimeMillis();
                }
            }catch (Exception e)
            {
                // An exception ends the loop; onPostExecute still stops inventory and posts
                // whatever TIDs were collected.
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so stopInventory can update the button and
            // start the next task.
            mypDialog.cancel();
            stopInventory();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            mypDialog = new ProgressDialog(Scanning.this);
            // set progress bar message
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("Loading\nPlease wait while scanning");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();
        }
    }


    /**
     * Posts TID, Brand and DeviceIMEI as a form body to APIURL + "/GETCFSESealList". On HTTP 200
     * the body lines are joined with "\n"; any other code gives that code and its message, e.g.
     * "404 Not Found". A thrown exception's message becomes the result instead.
     */
    class JSONAsyncTask extends AsyncTask<String, String, String> {

        URL url;
        String result;
        ProgressDialog mypDialog;
        JSONObject json_data;
        JSONObject jsonObject;
        JSONArray ESealList;

        @Override
        protected String doInBackground(String... params) {
            try {
                // APIURL comes from preferences, seeded or edited in Settings.
                url = new URL(preference.getStr("APIURL")+"/GETCFSESealList");

                HttpURLConnection conn;

                String protocol = url.getProtocol();
                // Both branches open the connection the same way; the cast only types an https
                // connection as HttpsURLConnection.
                if(protocol.toLowerCase().equals("https")){
                    conn = (HttpsURLConnection) url.openConnection();
                }
                else{
                    conn= (HttpURLConnection) url.openConnection();
                }
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput must precede getOutputStream, through which the form body is sent.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // TID here is the comma-joined list built by stopInventory.
                map = new HashMap<String, String>();
                map.put("TID", TID);
                map.put("Brand", preference.getStr("Brand"));
                map.put("DeviceIMEI", preference.getStr("DeviceIMEI"));

                writer.write(getPostDataString(map));

                writer.flush();
                writer.close();
                os.close();
                // The response code is read only after the body has been written and closed.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The reply is read with the platform default charset, unlike the UTF-8
                    // request body.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                    br.close();
                } else {
                    result = responseCode + " " + conn.getResponseMessage();
                }
                conn.disconnect();

            } catch (Exception e) {
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mypDialog.cancel();
            try {

                // Expected shape: a Success key, a boolean Status, and either an ESealList array
                // of objects with SealNo and TID or a Msg string.
                jsonObject = new JSONObject(result);
                if (jsonObject.has("Success")) {
                    // Success only has to be present; the decision is made on Status.
                    boolean status = jsonObject.getBoolean("Status");

                    if (status) {

                        if (jsonObject.has("ESealList")) {
                            ESealList = jsonObject.getJSONArray("ESealList");

                            // A new list replaces the one from any earlier reply.
                            dataModels = new ArrayList<>();

                            for (int i = 0; i < ESealList.length(); i++) {
                                // These activity fields are reused per entry, so after the loop
                                // they hold the last entry's values and the joined TID is gone.
                                SealNo = "";
                                TID = "";
                                json_data = ESealList.getJSONObject(i);
                                SealNo = json_data.getString("SealNo");
                                TID = json_data.getString("TID");

                                dataModels.add(new DataModel(SealNo, TID));

                            }

                            adapter = new CustomAdapter(dataModels, Scanning.this);
                            list.setAdapter(adapter);
                            list.setVisibility(View.VISIBLE);

                            // With exactly one seal the choice is made for the user: the
                            // last-parsed values, which are that only entry, are saved and
                            // MainActivity opens. An empty ESealList just shows an empty list.
                            if(ESealList.length() == 1){
                                preference.setStr("SealNo", SealNo);
                                preference.setStr("TID", TID);
                                startActivity(new Intent(Scanning.this, MainActivity.class));
                            }
                        }
                    } else {
                        // A false Status shows the server's Msg; if Msg is missing, getString
                        // throws and the catch shows the raw reply instead.
                        UIHelper.alert(Scanning.this, "Alert", jsonObject.getString("Msg"), R.drawable.ic_baseline_warning_24);
                    }
                } else {
                    UIHelper.alert(Scanning.this, "Alert", jsonObject.getString("Msg"), R.drawable.ic_baseline_warning_24);
                }

            } catch (Exception e) {
                // A response that is not JSON, including the status of a non-200 reply, lands
                // here, and the raw result is shown.
                UIHelper.alert(Scanning.this, "Alert", result, R.drawable.ic_baseline_warning_24);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mypDialog = new ProgressDialog(Scanning.this);
            // set progress bar message
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("Loading\nPlease Wait");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();
        }
    }
    /**
     * Builds an x-www-form-urlencoded body, e.g. TID "A,B" and Brand "X" give TID=A%2CB&Brand=X;
     * key order follows HashMap iteration, not insertion order.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(MyReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        broadcastIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReader != null) {
            // The reader is released before the reference is dropped.
            mReader.free();
            mReader = null;
        }
        releaseSoundPool();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // F9 toggles scanning like the button. Back opens FirstScreen and finishes, then still
        // falls through to super.
        if (keyCode == KeyEvent.KEYCODE_F9) {
            startScaning();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(Scanning.this, FirstScreen.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
