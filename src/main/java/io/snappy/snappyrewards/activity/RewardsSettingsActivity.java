/*
 * Adds rewards rows to the shared settings list after the base rows. These are an external scanner
 * switch, a print queue switch and queue-size row shown only for stores with guest printing, an
 * operation mode spinner and a camera mode spinner. Each control saves its choice through
 * RewardsUtil as soon as it changes. A new operation mode also restarts the flow at that mode's
 * start screen. printerQueueRowShown records whether the queue-size row was added, so that
 * onItemClick can open PrinterQueueActivity for it.
 */
package io.snappy.snappyrewards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import io.snappy.common.activity.PrinterQueueActivity;
import io.snappy.common.activity.setting.ItemList;
import io.snappy.common.activity.setting.SettingActivity;
import io.snappy.common.activity.setting.SettingListInfo;
import io.snappy.common.activity.setting.SwitchInfo;
import io.snappy.common.activity.setting.TextInfo;
import io.snappy.common.model.Store;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;

public class RewardsSettingsActivity extends SettingActivity {

    /**
     * Set on each populateSettingList call and read by onItemClick to tell whether the printer
     * queue row exists.
     */
    private boolean printerQueueRowShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void populateSettingList() {
        // Base rows are added first, so the rewards rows come after them and click positions count
        // the base rows too.
        super.populateSettingList();

        // The store may be null; only the print rows depend on it, and both print checks test for
        // null first.
        Store store = SnappySingleton.getStore();

        // Operation Mode.
        adapter.addTitle(getString(R.string.operation_mode));

        ItemList item = new ItemList(R.layout.view_setting_simple_switch, null, false, null);
        List<SwitchInfo> list = new ArrayList<SwitchInfo>();
        // The switch starts from the stored scanner setting, and every toggle is saved at once.
        list.add(new SwitchInfo(RewardsUtil.isExternalScanner(this), R.id.switch1, getString(R.string.external_scanner), null, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RewardsUtil.setIsExternalScanner(RewardsSettingsActivity.this, isChecked);
            }
        }));
        item.setSwitchList(list);
        adapter.add(item);

        RewardsApplication rApp = (RewardsApplication)getApplication();
        if ((store != null) && store.features.guestRewardsPrintSupported) {
            item = new ItemList(R.layout.view_setting_simple_switch, null, false, null);
            list = new ArrayList<SwitchInfo>();
            list.add(new SwitchInfo(RewardsUtil.isPrintQueue(this), R.id.switch1, getString(R.string.print_queue), null, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the queue on saves the setting and starts the application's print
                    // thread straight away.
                    if (isChecked) {
                        RewardsUtil.setUsePrintQueue(RewardsSettingsActivity.this, true);
                        rApp.startPrintThread();
                    } else {
                        // Turning it off stops the thread at once when there is no thread or no
                        // pending task; otherwise the operator must confirm first.
                        if ((rApp.getPrintThread() == null) || rApp.getPrintThread().getPrintTasks().isEmpty()) {
                            RewardsUtil.setUsePrintQueue(RewardsSettingsActivity.this, false);
                            rApp.terminatePrintThread();
                        } else {
                            new AlertDialog.Builder(RewardsSettingsActivity.this).setMessage(R.string.terminate_print_thread)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Re-checking the switch fires this listener again
                                            // with isChecked true, which saves the queue setting
                                            // as on and calls startPrintThread.
                                            buttonView.setChecked(true);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            buttonView.setChecked(true);
                                        }
                                    })
                                    .setPositiveButton(R.string.continue_flow, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Continue turns the queue off and stops the thread
                                            // even though tasks are still pending.
                                            RewardsUtil.setUsePrintQueue(RewardsSettingsActivity.this, false);
                                            rApp.terminatePrintThread();
                                        }
                                    }).create().show();
                        }
                    }
                }
            }));
            item.setSwitchList(list);
            adapter.add(item);
        }
        // The queue row depends on a print thread existing when the list is built, so a thread
        // started later adds no row here.
        printerQueueRowShown = (store != null) && (store.features.guestRewardsPrintSupported) && (rApp.getPrintThread() != null);
        if (printerQueueRowShown) {
            adapter.addTitle(getString(R.string.printer_queue_setting));
            List<TextInfo> infos = new ArrayList<TextInfo>();
            // The count is read once when the list is built; with 3 pending tasks the row shows 3
            // until the list is populated again.
            final int queueSize = rApp.getPrintThread().getPrintTasks().size();
            infos.add(new TextInfo(getString(R.string.printer_queue_size, queueSize), R.id.menuTextView));
            adapter.add(new ItemList(R.layout.list_main_row, infos, true, null));
        }

        // Operation Mode.
        adapter.addTitle(getString(R.string.operation_mode_setting));

        item = new ItemList(R.layout.view_setting_simple_spinner, null, false, null);
        List<SettingListInfo> settingList = new ArrayList<SettingListInfo>();

        List<String> operationModeList = new ArrayList<>();
        // The order of this list sets the position mapping used below: 0 is Standard, 1 is
        // Customer and 2 is Operator.
        operationModeList.add(RewardsUtil.OPERATION_MODE.Standard.name());
        operationModeList.add(RewardsUtil.OPERATION_MODE.Customer.name());
        operationModeList.add(RewardsUtil.OPERATION_MODE.Operator.name());

        settingList.add(new SettingListInfo(RewardsUtil.getOperationMode(this).name(), R.id.spinner1, operationModeList, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RewardsUtil.OPERATION_MODE oldOpMode = RewardsUtil.getOperationMode(RewardsSettingsActivity.this);
                RewardsUtil.OPERATION_MODE newOpMode;

                // Any position other than 1 or 2 falls back to Standard.
                if( position == 1 )
                    newOpMode = RewardsUtil.OPERATION_MODE.Customer;
                else if( position == 2 )
                    newOpMode = RewardsUtil.OPERATION_MODE.Operator;
                else
                    newOpMode = RewardsUtil.OPERATION_MODE.Standard;

                // Choosing the mode already stored does nothing, so a selection that matches the
                // saved mode does not restart the flow.
                if (oldOpMode == newOpMode)
                    return;

                // The new mode is stored before the restart call for that mode.
                RewardsUtil.setOperationMode(RewardsSettingsActivity.this, newOpMode);

                // Operator mode restarts at the operator main screen, Customer mode at customer
                // check-in, and Standard at the main screen.
                switch (newOpMode) {
                    case Operator: {
                        RewardsFlowUtil.restartFromOperatorMain(RewardsSettingsActivity.this);
                        break;
                    }

                    case Customer: {
                        RewardsFlowUtil.restartFromCustomerCheckin(RewardsSettingsActivity.this);
                        break;
                    }

                    default: {
                        RewardsFlowUtil.restartFromMain(RewardsSettingsActivity.this);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }));
        item.setListList(settingList);
        adapter.add(item);

        // Camera Mode
        adapter.addTitle(getString(R.string.camera_setting));

        item = new ItemList(R.layout.view_setting_simple_spinner, null, false, null);
        settingList = new ArrayList<SettingListInfo>();

        List<String> cameraModeList = new ArrayList<>();
        cameraModeList.add(RewardsUtil.CAMERA_MODE.Front.name());
        cameraModeList.add(RewardsUtil.CAMERA_MODE.Back.name());

        settingList.add(new SettingListInfo(RewardsUtil.getCameraMode(this).name(), R.id.spinner1, cameraModeList, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RewardsUtil.CAMERA_MODE oldCameraMode = RewardsUtil.getCameraMode(RewardsSettingsActivity.this);
                RewardsUtil.CAMERA_MODE newCameraMode;

                // Position 0 is Front and any other position is Back, following the list order
                // above; the new camera mode is only saved and nothing restarts.
                if( position == 0 )
                    newCameraMode = RewardsUtil.CAMERA_MODE.Front;
                else
                    newCameraMode = RewardsUtil.CAMERA_MODE.Back;

                if (oldCameraMode == newCameraMode)
                    return;

                RewardsUtil.setCameraMode(RewardsSettingsActivity.this, newCameraMode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }));
        item.setListList(settingList);
        adapter.add(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a click on position 6 while the queue row is shown opens the printer queue; every
        // other click goes to the base handler.
        if ((position != 6) || !printerQueueRowShown) {
            super.onItemClick(parent, view, position, id);
            return;
        }

        Intent intent = new Intent(this, PrinterQueueActivity.class);
        startActivity(intent);
    }
}
