/*
 * Shows two spinners for the cutoff voltage and cutoff time keys of the alba section in the setup
 * file, preselects them from the stored values and writes the chosen positions back on confirm.
 * onCreate reads both keys through SetupFile, fills the spinners and wires the buttons. Confirm
 * runs saveAlbaImpulseSetup and then closes the screen, while cancel closes without writing. Each
 * key holds the spinner index as a decimal string, not the label, and any difference from the
 * loaded value sets the shared AlbaOptionActivity.is_change flag. A media eject and mount receiver
 * is registered only while the screen is in the foreground.
 */
package com.tordetec.nguard.albasetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.sdsetup.SetupFile;
import com.tordetec.nguard.util.UsbBroadcast;

public class AlbaDischargeSetup extends Activity{
    private Spinner cutoff_volt_sp, cutoff_time_sp;
    private String cutoff_voltStr, cutoff_timeStr;
    private Button albaDischargeConfirmbtn, albaDischargeCancelbtn;

    /**
     * Built when the activity object is constructed, so AlbaOptionActivity.mSDpath and fileName
     * must already hold the setup file's location before this screen is started.
     */
    SetupFile setupAlbaDischarge = new SetupFile(AlbaOptionActivity.mSDpath,AlbaOptionActivity.fileName);

    /**
     * The same section name is used by the other alba setup screens, so all their keys share one
     * section of the file.
     */
    private String albaDischargeSection = AlbaOptionActivity.albaSection;
    private String cutoff_volt = "CUTOFF_VOLT";
    private String cutoff_time = "CUTOFF_TIME";

    private UsbBroadcast albaImpulseBroad = new UsbBroadcast();

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albadischargesetup);

        try{
            // Both raw strings are kept in fields so saveAlbaImpulseSetup can compare the new
            // positions against them.
            cutoff_voltStr = setupAlbaDischarge.getINI(albaDischargeSection,cutoff_volt);
            cutoff_timeStr = setupAlbaDischarge.getINI(albaDischargeSection,cutoff_time);

            // The array position is what gets stored. For example, a stored "2" selects "11.9 V",
            // and choosing "11.5 V" saves "0".
            String[] cutoff_voltArr = new String[] {
                    "11.5 V", "11.7 V", "11.9 V", "12.1 V"
            };

            // The hour suffix comes from resources so the labels follow the device language, while
            // the stored value stays the index. For example, 48 hours is saved as "3".
            String[] cutoff_timeArr = new String[] {
                    "6"+getResources().getString(R.string.BLOCK_HOUR), "12"+getResources().getString(R.string.BLOCK_HOUR), "24"+getResources().getString(R.string.BLOCK_HOUR), "48"+getResources().getString(R.string.BLOCK_HOUR)
            };

            ArrayAdapter<String> cutoff_voltAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,cutoff_voltArr);
            cutoff_voltAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cutoff_volt_sp = (Spinner)findViewById(R.id.cutoff_volt_spin);
            cutoff_volt_sp.setAdapter(cutoff_voltAdapter);

            // Only "0" to "3" after trimming select an item. Any other text leaves the spinner on
            // its first item, which is where setAdapter leaves it.
            if(cutoff_voltStr.trim().equals("0")){
                cutoff_volt_sp.setSelection(0);
            }else if(cutoff_voltStr.trim().equals("1")){
                cutoff_volt_sp.setSelection(1);
            }else if(cutoff_voltStr.trim().equals("2")){
                cutoff_volt_sp.setSelection(2);
            }else if(cutoff_voltStr.trim().equals("3")){
                cutoff_volt_sp.setSelection(3);
            }

            ArrayAdapter<String> parkimpulseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,cutoff_timeArr);
            parkimpulseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cutoff_time_sp = (Spinner)findViewById(R.id.cutoff_time_spin);
            cutoff_time_sp.setAdapter(parkimpulseAdapter);

            if(cutoff_timeStr.trim().equals("0")){
                cutoff_time_sp.setSelection(0);
            }else if(cutoff_timeStr.trim().equals("1")){
                cutoff_time_sp.setSelection(1);
            }else if(cutoff_timeStr.trim().equals("2")){
                cutoff_time_sp.setSelection(2);
            }else if(cutoff_timeStr.trim().equals("3")){
                cutoff_time_sp.setSelection(3);
            }

        } catch (Exception e){
            // A failure while reading or filling the spinners is only printed, and the button
            // wiring below still runs.
            e.printStackTrace();
        }

        albaDischargeConfirmbtn = (Button)findViewById(R.id.albaDischargeConfirmbutton);
        albaDischargeConfirmbtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View tmpView){
                saveAlbaImpulseSetup();
                finish();
            }
        });

        albaDischargeCancelbtn = (Button)findViewById(R.id.albaDischargeCancelbutton);
        albaDischargeCancelbtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View tmpView){
                finish();
            }
        });
    }

    /**
     * Writes the selected position of each spinner as a decimal string, and writes both keys even
     * when they are unchanged. is_change is only ever raised here, never cleared, so a change made
     * earlier on any screen keeps it true for later saves.
     */
    public void saveAlbaImpulseSetup(){
        try{

            String cutoff_voltVal = String.valueOf(cutoff_volt_sp.getSelectedItemPosition());
            Log.i("ji","cutoff_voltVal : "+cutoff_voltVal);
            setupAlbaDischarge.setINI(albaDischargeSection, cutoff_volt, cutoff_voltVal);

            // The comparison trims the loaded value, matching how onCreate matched it. A stored "
            // 1 " therefore counts as unchanged if position 1 is kept.
            if(!cutoff_voltVal.equals(cutoff_voltStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            String cutoff_timeVal = String.valueOf(cutoff_time_sp.getSelectedItemPosition());
            Log.i("ji","cutoff_timeVal : "+cutoff_timeVal);
            setupAlbaDischarge.setINI(albaDischargeSection, cutoff_time, cutoff_timeVal);

            if(!cutoff_timeVal.equals(cutoff_timeStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            // The save toast appears only when is_wifi_setup is false and is_change is true.
            if((AlbaOptionActivity.is_wifi_setup==false)&&(AlbaOptionActivity.is_change==true)){
                Toast.makeText(AlbaDischargeSetup.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_MEDIA_EJECT);
        intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media eject and mount broadcasts carry file: URIs, so the filter needs the "file" scheme
        // or it would match none of them.
        intent.addDataScheme("file");
        // The receiver is registered here and removed in onPause, keeping the calls paired.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(albaImpulseBroad, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(albaImpulseBroad);
    }

}
