/*
 * Lets the user pick one of three sensitivity levels for the DRIVING_IMPACT, PARKING_IMPACT and
 * MOTION_SENSITIVITY keys of the alba section, using three spinners that share one label list.
 * onCreate reads the three stored values from the setup file, maps each to a spinner position and
 * wires the buttons. Confirm calls saveAlbaImpulseSetup and then finishes, while cancel finishes
 * without writing. The file holds each choice as the index "0" to "2", and any change sets the
 * shared AlbaOptionActivity.is_change flag. A media eject and mount receiver is registered only
 * between onResume and onPause.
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

public class AlbaImpulseSetup extends Activity{
    private Spinner driving_impulse_sp, parking_impulse_sp, parking_motion_sp;
    private String drivingimpulseStr, parkingimpulseStr, parkingmotionStr;
    private Button albaImpulseConfirmbtn, albaImpulseCancelbtn;

    /**
     * Constructed together with the activity, so AlbaOptionActivity.mSDpath and fileName must be
     * set before this activity is launched.
     */
    SetupFile setupAlbaImpulse = new SetupFile(AlbaOptionActivity.mSDpath,AlbaOptionActivity.fileName);

    /**
     * The field names differ from the keys they hold. For example, parking_motion stores the
     * MOTION_SENSITIVITY key.
     */
    private String albaImpulseSection = AlbaOptionActivity.albaSection;
    private String driving_impulse = "DRIVING_IMPACT";
    private String parking_impulse = "PARKING_IMPACT";
    private String parking_motion = "MOTION_SENSITIVITY";

    private UsbBroadcast albaImpulseBroad = new UsbBroadcast();

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Must run before setContentView or Android refuses the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albaimpulsesetup);

        try{
            // The three raw strings are kept in fields so the save step can tell whether each one
            // changed.
            drivingimpulseStr = setupAlbaImpulse.getINI(albaImpulseSection,driving_impulse);
            parkingimpulseStr = setupAlbaImpulse.getINI(albaImpulseSection,parking_impulse);
            parkingmotionStr = setupAlbaImpulse.getINI(albaImpulseSection,parking_motion);

            // One label array backs all three spinners, so the same index means the same level on
            // each. For example, "0" is INSENSITIVE, "1" is STANDARD_QUALITY and "2" is SENSITIVE.
            String[] impulseArr = new String[] {
                    getResources().getString(R.string.INSENSITIVE), getResources().getString(R.string.STANDARD_QUALITY), getResources().getString(R.string.SENSITIVE)
            };

            ArrayAdapter<String> driveimpulseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,impulseArr);
            driveimpulseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            driving_impulse_sp = (Spinner)findViewById(R.id.driving_impulse_spin);
            driving_impulse_sp.setAdapter(driveimpulseAdapter);

            // A trimmed value of "0", "1" or "2" selects that position. Any other text leaves the
            // spinner on INSENSITIVE, the first item.
            if(drivingimpulseStr.trim().equals("0")){
                driving_impulse_sp.setSelection(0);
            }else if(drivingimpulseStr.trim().equals("1")){
                driving_impulse_sp.setSelection(1);
            }else if(drivingimpulseStr.trim().equals("2")){
                driving_impulse_sp.setSelection(2);
            }

            // Each spinner gets its own adapter over the shared array.
            ArrayAdapter<String> parkimpulseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,impulseArr);
            parkimpulseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            parking_impulse_sp = (Spinner)findViewById(R.id.parking_impulse_spin);
            parking_impulse_sp.setAdapter(parkimpulseAdapter);

            if(parkingimpulseStr.trim().equals("0")){
                parking_impulse_sp.setSelection(0);
            }else if(parkingimpulseStr.trim().equals("1")){
                parking_impulse_sp.setSelection(1);
            }else if(parkingimpulseStr.trim().equals("2")){
                parking_impulse_sp.setSelection(2);
            }

            ArrayAdapter<String> parkmotionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,impulseArr);
            parkmotionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            parking_motion_sp = (Spinner)findViewById(R.id.parking_motion_spin);
            parking_motion_sp.setAdapter(parkmotionAdapter);

            // The motion spinner reads from parkingmotionStr and decodes the same way as the two
            // impact spinners.
            if(parkingmotionStr.trim().equals("0")){
                parking_motion_sp.setSelection(0);
            }else if(parkingmotionStr.trim().equals("1")){
                parking_motion_sp.setSelection(1);
            }else if(parkingmotionStr.trim().equals("2")){
                parking_motion_sp.setSelection(2);
            }

        } catch (Exception e){
            // Only printed. The confirm and cancel buttons below are still set up after a failed
            // read.
            e.printStackTrace();
        }

        albaImpulseConfirmbtn = (Button)findViewById(R.id.albaImpulseConfirmbutton);
        albaImpulseConfirmbtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View tmpView){
                saveAlbaImpulseSetup();
                finish();
            }
        });

        albaImpulseCancelbtn = (Button)findViewById(R.id.albaImpulseCancelbutton);
        albaImpulseCancelbtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View tmpView){
                finish();
            }
        });
    }

    /**
     * Writes all three keys as position strings, whether or not they changed, and raises
     * AlbaOptionActivity.is_change when any position differs from its trimmed loaded value. The
     * flag is never reset here, so it also carries changes made on other screens.
     */
    public void saveAlbaImpulseSetup(){
        try{

            String driveimpulseVal = String.valueOf(driving_impulse_sp.getSelectedItemPosition());
            Log.i("ji","driveimpulseVal : "+driveimpulseVal);
            setupAlbaImpulse.setINI(albaImpulseSection, driving_impulse, driveimpulseVal);

            // For example, loading "1" and then picking SENSITIVE saves "2", and since "2" does
            // not equal "1" the flag is set.
            if(!driveimpulseVal.equals(drivingimpulseStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            String parkimpulseVal = String.valueOf(parking_impulse_sp.getSelectedItemPosition());
            Log.i("ji","parkimpulseVal : "+parkimpulseVal);
            setupAlbaImpulse.setINI(albaImpulseSection, parking_impulse, parkimpulseVal);

            if(!parkimpulseVal.equals(parkingimpulseStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            // This saves under the MOTION_SENSITIVITY key, read into parkingmotionStr at load.
            String parkmotionVal = String.valueOf(parking_motion_sp.getSelectedItemPosition());
            Log.i("ji","parkmotionVal : "+parkmotionVal);
            setupAlbaImpulse.setINI(albaImpulseSection, parking_motion, parkmotionVal);

            if(!parkmotionVal.equals(parkingmotionStr.trim())){
                AlbaOptionActivity.is_change = true;
            }

            // The SAVE toast appears only when is_wifi_setup is false and is_change is already
            // true.
            if((AlbaOptionActivity.is_wifi_setup==false)&&(AlbaOptionActivity.is_change==true)){
                Toast.makeText(AlbaImpulseSetup.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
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
        // Media mount and eject intents carry file: URIs, so the filter must declare the "file"
        // scheme to receive them.
        intent.addDataScheme("file");
        // The receiver is registered on every resume and removed in onPause. Keeping this pairing
        // matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(albaImpulseBroad, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(albaImpulseBroad);
    }

}
