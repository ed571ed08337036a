/*
 * Lists the AVI files in the configured save directory as a multiple-choice list and deletes the
 * checked ones after the user confirms. onResume rebuilds the list from a fresh directory listing.
 * The delete button opens a confirmation dialog. Its OK handler calls deleteRow, shows an error
 * dialog if any deletion failed, then clears the checks and reloads. deleteRow maps checked rows
 * onto a second listing of the directory, so row positions must match the order LoadFile used.
 */
package com.tordetec.nguard.localfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.filectrl.AVIFileFilter;

import java.io.File;
import java.util.ArrayList;

public class LocalFileDeleteActivity extends Activity {
    Button btn_delete;
    ListView list_file;
    ArrayAdapter<String> sAdapter;
    ArrayList<String> arrlist;
    SetupXMLManager setupXMLManager;

    @Override //onCreate함수 호출
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.devicedelete);
        setupXMLManager = new SetupXMLManager(this);
        list_file = (ListView) findViewById(R.id.listdelete);
        btn_delete = (Button) findViewById(R.id.btn_delete);

        btn_delete.setOnClickListener(onClickDelete);
        arrlist = new ArrayList<String>();
        // The adapter is backed by arrlist, so clear and add in LoadFile change that list.
        sAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, arrlist);
        list_file.setAdapter(sAdapter); // set sAdapter for list_file
        list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        super.onCreate(savedInstanceState);
    } //end onCreate

    @Override
    protected void onResume() { //element 갱신
        // Reloading on every resume picks up files added or removed while the activity was hidden.
        LoadFile();
        super.onResume();
    }

    // ====================================DELETE=======================================
    //삭제시, check되어있는 항목들은 삭제
    View.OnClickListener onClickDelete = new View.OnClickListener() {
        public void onClick(View v) {
            deleteCheck();
        }
    };

    /**
     * Returns 0 when every checked file was deleted, or when nothing is checked. Returns -1 if the
     * directory has no AVI files or any delete fails.
     */
    public int deleteRow() {
        int ret = 0;
        // 체크된 아이템들의 인덱스
        long check_item_idx[] = this.list_file.getCheckItemIds();
        // The directory is listed again rather than read from arrlist, so indices assume listFiles
        // returns the same order as in LoadFile.
        File files = new File(setupXMLManager.loadSavePath());
        // 디렉토리에서 AVI 파일 찾기
        File[] file = files.listFiles(new AVIFileFilter());

        // listFiles returns null when the path isn't a readable directory.
        if (file == null || file.length <= 0)
            return -1;

        for (int i = 0; i < check_item_idx.length; i++) {
            // ArrayAdapter uses positions as item ids: checked rows 0 and 2 give ids {0, 2}, so
            // file[0] and file[2] are deleted.
            int idx = (int) check_item_idx[i];
            // 파일 삭제
            if (idx > -1 && !file[idx].delete())
                ret = -1;
        }

        // A failed delete doesn't stop the loop; later checked files are still tried.
        return ret;
    }


    public void LoadFile() {
        // Clearing first stops repeated resumes from duplicating rows.
        this.sAdapter.clear();
        this.sAdapter.notifyDataSetChanged();
        File files = new File(setupXMLManager.loadSavePath());
        File[] file = files.listFiles(new AVIFileFilter());
        if (file != null && file.length > 0) {
            for (int i = 0; i < file.length; i++) {
                parseAviName(file[i].getName());
                // Rows show raw file names in listFiles order, which deleteRow depends on.
                sAdapter.add(file[i].getName());
            }
        }
    }

    /**
     * Names containing both ".avi" and "EDR" must be at least 20 characters long. Index 3 is the
     * camera digit, 5 to 12 hold year, month and day, and 14 to 19 hold hour, minute and second.
     * So EDR1_YYYYMMDD_hhmmss.avi becomes the REAR label plus " YYYY/MM/DD hh:mm:ss.avi". Other
     * names come back unchanged.
     */
    public String parseAviName(String file_name) {
        if (file_name.indexOf(".avi") >= 0) {
            if (file_name.indexOf("EDR") >= 0) {
                String temp = file_name.substring(3, 4);
                String where = "";

                // A digit other than 0 to 3 leaves the location empty, so the result starts with a
                // space.
                if (temp.equals("0")) {
                    where = getResources().getString(R.string.FRONT);
                } else if (temp.equals("1")) {
                    where = getResources().getString(R.string.REAR);
                } else if (temp.equals("2")) {
                    where = getResources().getString(R.string.LEFT);
                } else if (temp.equals("3")) {
                    where = getResources().getString(R.string.RIGHT);
                }
                String year = file_name.substring(5, 9);
                String month = file_name.substring(9, 11);
                String day = file_name.substring(11, 13);
                String hour = file_name.substring(14, 16);
                String min = file_name.substring(16, 18);
                String sec = file_name.substring(18, 20);

                String new_name = where + " " + year + "/" + month + "/" + day + " "
                        + hour + ":" + min + ":" + sec + ".avi";
                file_name = new_name;
            }
        }
        return file_name;
    }

    //삭제 여부 판단 Dialog
    //OK 누르면 deleteRow 함수 실행, 실패 시 error dialog 표시 후 목록 갱신
    private void deleteCheck() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setMessage(
                        getResources()
                                .getString(R.string.DELETE_QUESTION))
                .setNeutralButton(
                        getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Failure is reported, but the list still reloads, so files that
                                // were removed disappear either way.
                                if (deleteRow() == -1) {
                                    errorDialog(
                                            getResources().getString(R.string.DELETE_FAIL), getResources().getString(R.string.FILE_DEL_ERR));
                                }
                                // Checks are kept by position, so clearing them before the reload
                                // stops them landing on different files.
                                list_file.clearChoices();
                                LoadFile();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.CANCEL),
                        null).show();
    }


    //error dialog
    private void errorDialog(String title, String msg) {
        // The OK handler is empty; pressing it only closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton(
                        getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

}
