/*
 * Shows two spinners for the parking ratio and the SHUTDOWN_BY_ONDO key of the alba section,
 * preselects them from the setup file and saves the chosen positions on confirm. onCreate loads
 * both values through SetupFile, builds the spinners and wires confirm and cancel. Confirm calls
 * saveAlbaEtcSetup and then finishes, while cancel finishes without writing. Values are stored as
 * spinner indices in text form, and any change sets the shared AlbaOptionActivity.is_change flag.
 * A media eject and mount receiver is active between onResume and onPause.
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

public class AlbaEtcSetup extends Activity{
    private Spinner parking_ratio_sp, shutdown_by_temperature_sp;
    private String parking_ratioStr, shutdown_by_temperatureStr;
    private Button albaEtcConfirmbtn, albaEtcCancelbtn;

    /**
     * Created along with the activity instance, so the static path and file name in
     * AlbaOptionActivity must be set before this screen opens.
     */
    SetupFile setupAlbaEtc = new SetupFile(AlbaOptionActivity.mSDpath,AlbaOptionActivity.fileName);

    private String albaEtcSection = AlbaOptionActivity.albaSection;
    private String parking_ratio = "PARKING_RATIO";
    private String shutdown_by_temperature = "SHUTDOWN_BY_ONDO";

    private UsbBroadcast albaEtcBroad = new UsbBroadcast();

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Has to run before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albaetcsetup);

        try{
            // The loaded strings stay in fields for the change check in saveAlbaEtcSetup.
            parking_ratioStr = setupAlbaEtc.getINI(albaEtcSection,parking_ratio);
            shutdown_by_temperatureStr = setupAlbaEtc.getINI(albaEtcSection,shutdown_by_temperature);
            // Index 0, 1 or 2 is what is stored. For example, "1" shows "25 %".
            String[] parking_ratioArr = new String[] {
                    "0 %", "25 %", "50 %"
            };

            // Position 0 is the NOT_USE label and position 1 is USE, so the key holds "0" or "1".
            String[] shutdown_by_temperatureArr = new String[] {
                    getResources().getString(R.string.NOT_USE), getResources().getString(R.string.USE)
            };

            ArrayAdapter<String> parking_ratioAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,parking_ratioArr);
            parking_ratioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            parking_ratio_sp = (Spinner)findViewById(R.id.parking_ratio_spin);
            parking_ratio_sp.setAdapter(parking_ratioAdapter);

            // A trimmed value outside "0" to "2" selects nothing here, leaving the spinner on its
            // first item, "0 %".
            if(parking_ratioStr.trim().equals("0")){
                parking_ratio_sp.setSelection(0);
            }else if(parking_ratioStr.trim().equals("1")){
                parking_ratio_sp.setSelection(1);
            }else if(parking_ratioStr.trim().equals("2")){
                parking_ratio_sp.setSelection(2);
            }

            ArrayAdapter<String> shutdown_by_temperatureAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,shutdown_by_temperatureArr);
            shutdown_by_temperatureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shutdown_by_temperature_sp = (Spinner)findViewById(R.id.shutdown_by_temperature_spin);
            shutdown_by_temperature_sp.setAdapter(shutdown_by_temperatureAdapter);

            // Only "0" and "1" are recognised, and anything else leaves the NOT_USE entry shown.
            if(shutdown_by_temperatureStr.trim().equals("0")){
                shutdown_by_temperature_sp.setSelection(0);
            }else if(shutdown_by_temperatureStr.trim().equals("1")){
                shutdown_by_temperature_sp.setSelection(1);
            }

        } catch (Exception e){
            // Read or layout failures are printed only, and the buttons are still wired
            // afterwards.
            e.printStackTrace();
        }

        albaEtcConfirmbtn = (Button)findViewById(R.id.albaEtcConfirmbutton);
        albaEtcConfirmbtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View tmpView){
                saveAlbaEtcSetup();
                finish();
            }
        });

        albaEtcCancelbtn = (Button)findViewById(R.id.albaEtcCancelbutton);
        albaEtcCancelbtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View tmpView){
                finish();
            }
        });
    }

    /**
     * Stores each spinner's position as text and writes both keys whether or not they changed. It
     * sets AlbaOptionActivity.is_change when a position differs from the trimmed value loaded in
     * onCreate, and never clears it.
     */
    public void saveAlbaEtcSetup(){
        try{

            String parking_ratioVal = String.valueOf(parking_ratio_sp.getSelectedItemPosition());
            Log.i("ji","parking_ratioVal : "+parking_ratioVal);
            setupAlbaEtc.setINI(albaEtcSection, parking_ratio, parking_ratioVal);

            // For example, a file value of "2" with "50 %" still selected gives "2" equals "2", so
            // the flag is untouched.
            if(!parking_ratioVal.equals(parking_ratioStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            String shutdown_by_temperatureVal = String.valueOf(shutdown_by_temperature_sp.getSelectedItemPosition());
            Log.i("ji","shutdown_by_temperatureVal : "+shutdown_by_temperatureVal);
            setupAlbaEtc.setINI(albaEtcSection, shutdown_by_temperature, shutdown_by_temperatureVal);

            if(!shutdown_by_temperatureVal.equals(shutdown_by_temperatureStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            // The toast needs is_wifi_setup false and is_change true. Because is_change can
            // already be true from another screen, it may show even when nothing changed here.
            if((AlbaOptionActivity.is_wifi_setup==false)&&(AlbaOptionActivity.is_change==true)){
                Toast.makeText(AlbaEtcSetup.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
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
        // The "file" data scheme is needed because media mount and eject intents carry a file:
        // URI, and a filter without a scheme would not match them.
        intent.addDataScheme("file");
        // Registration here is balanced by unregisterReceiver in onPause. Removing a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(albaEtcBroad, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(albaEtcBroad);
    }

}
