/*
 * Lets the user pick a printer for the category carried by the launching intent. The user chooses
 * a search from a dialog, the results are listed, and the tapped printer is saved before the
 * screen closes. onCreate reads the old configuration, sets up the list and a shared progress
 * dialog, and opens the interface chooser. The LAN, Bluetooth, USB and All entries run Epson
 * Discovery alongside a background PortSearchTask, while the TSC and XPrinter entries ask for an
 * IP and probe it directly. Every path clears and appends to the same adapter list and copies the
 * old configuration's printerCategory onto each result.
 */
package io.snappy.common.activity.setting;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.example.tscdll.TscWifiActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.snappy.common.R;
import io.snappy.common.activity.SnappyActivity;
import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.service.print.micronics.MicronicsPrinterSetting;
import io.snappy.common.service.print.sunmi.SunmiPrinterSetting;
import io.snappy.common.service.print.xprinter.IMyBinder;
import io.snappy.common.service.print.xprinter.PosPrinterService;
import io.snappy.common.service.print.xprinter.UIExecute;
import io.snappy.common.service.print.xprinter.XPrinterSetting;
import io.snappy.common.util.GenericCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PrinterSettingActivity extends SnappyActivity {
    /**
     * Extra key that getCreateIntent writes and onCreate reads, so both must use this same
     * constant.
     */
    private static final String INTENT_PRINTER_SETTING = "printerSetting";

    /**
     * The configuration the screen was opened with; its printerCategory is stamped onto every
     * found printer, and a row equal to it is highlighted as the current choice. searchDialog
     * reads its category without a null check, so the launching intent must carry one.
     */
    private PrinterConfiguration oldConfig;

    private PrinterSettingAdapter adapter;
    private boolean micronicsSearchInProgress = false;
    /**
     * Set by searchPrinters; onStop reads it to decide whether to stop Epson discovery.
     */
    private boolean epsonSearchInProcess = false;
    /**
     * Non-cancelable spinner shared by searchPrinters and PortSearchTask; the TSC, XPrinter and
     * test-print paths use showLoading and hideLoading instead.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Holds the connection of the latest XPrinter search, and every unbind call reads it, so
     * starting a new search replaces the connection they unbind. It is null once unbound.
     */
    private ServiceConnection conn;

    /**
     * The passed configuration is read back in onCreate as a Parcelable extra, so it decides which
     * category the whole screen works for.
     */
    public static Intent getCreateIntent(Context context, PrinterConfiguration oldPrinterConfig) {
        Intent intent = new Intent(context, PrinterSettingActivity.class);
        intent.putExtra(INTENT_PRINTER_SETTING, oldPrinterConfig);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer_setting);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        adapter = new PrinterSettingAdapter();

        // Read before updatePrinterList, because the chooser dialog reads its category straight
        // away.
        oldConfig = getIntent().getParcelableExtra(INTENT_PRINTER_SETTING);

        RecyclerView recyclerView = findViewById(R.id.printer_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(PrinterSettingActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);


        // Created once and reused by every search, so show and dismiss act on the same instance.
        mProgressDialog = new ProgressDialog(PrinterSettingActivity.this);
        mProgressDialog.setMessage("Communicating...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        // Opens the interface chooser straight away, so the list stays empty until a search adds
        // rows.
        updatePrinterList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen without saving anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return  true;
        }
        if (item.getItemId() == R.id.reloadIcon) {
            updatePrinterList();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed here so a search still running does not leave the spinner attached to a
        // stopped screen.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if(epsonSearchInProcess){
            try {
                // Any exception from stopping discovery is swallowed so onStop always completes.
                Discovery.stop();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search still pending when the screen closes is unbound here.
        unbindXPrinter();
    }

    /**
     * Clears the field after unbinding, so a second call is a no-op. This matters because the
     * probe callbacks and onDestroy can both call it for the same connection.
     */
    private void unbindXPrinter() {
        if(conn != null) {
            unbindService(conn);
            conn = null;
        }
    }

    private void updatePrinterList() {
        searchDialog();
    }

    /**
     * The port is opened and checked on a background thread, and the row or the error is shown on
     * the UI thread. The port is closed after the status check whether or not the printer
     * answered.
     */
    private void searchTscPrinter(String ip, int port) {
        // Each search starts from an empty list, so rows from an earlier search never mix with the
        // new result.
        adapter.data.clear();
        adapter.notifyDataSetChanged();

        new Thread(() -> {
            TscWifiActivity command = new TscWifiActivity();
            // Opening and querying the port are network calls, which is why they run on this
            // worker thread rather than the UI thread.
            command.openport(ip,port);

            // status "-1" means the printer could not be reached
            if(!"-1".equals(command.status())) {
                PrinterConfiguration conf = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.TSC, null, PrinterConfiguration.PORT_TYPE.ETHERNET);
                conf.printerIP = ip;
                // The port is kept as text, e.g. 9100 becomes "9100", and the row shows it
                // unchanged.
                conf.printerPort = port+"";
                // Copied so that saving this row stores it under the category the screen was
                // opened for.
                conf.printerCategory = oldConfig.printerCategory;

                runOnUiThread(() -> {
                    adapter.data.add(conf);
                    adapter.notifyDataSetChanged();
                });
            }
            else {
                runOnUiThread(() -> UIUtils.showTapToDismissSnackbar(
                        PrinterSettingActivity.this,
                        rootView,
                        getString(R.string.printer_error, getString(R.string.tsc_printer)),
                        R.color.snack_bar_failure_color));
            }

            command.closeport();
        }).start();
    }

    /**
     * Binds PosPrinterService, then tries a connection to the given IP on the fixed port 9100. On
     * success one row is added and the port is disconnected again, so this only checks
     * reachability. Each outcome ends in unbindXPrinter, and failure also shows an error snackbar.
     */
    private void searchXPrinter(String ip) {
        adapter.data.clear();
        adapter.notifyDataSetChanged();

        showLoading();

        Intent xPrinterIntent = new Intent(PrinterSettingActivity.this, PosPrinterService.class);
        conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder skips the connect attempt entirely.
                if(service != null) {
                    Log.e("binder","connected");
                    IMyBinder myBinder = (IMyBinder) service;
                    // The port is fixed here, which is why the XPrinter dialog hides its port
                    // field.
                    myBinder.connectNetPort(ip, 9100, new UIExecute() {
                        @Override
                        public void onSuccess() {
                            hideLoading();
                            PrinterConfiguration conf = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.XPRINTER, null, PrinterConfiguration.PORT_TYPE.ETHERNET);
                            conf.printerIP = ip;
                            conf.printerCategory = oldConfig.printerCategory;

                            // The row is added before disconnecting, so it appears even if the
                            // disconnect then fails.
                            adapter.data.add(conf);
                            adapter.notifyDataSetChanged();

                            // Both disconnect outcomes unbind, so the service binding never
                            // outlives the probe.
                            myBinder.disconnectCurrentPort(new UIExecute() {
                                @Override
                                public void onSuccess() {
                                    unbindXPrinter();
                                }

                                @Override
                                public void onFailed() {
                                    unbindXPrinter();
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            hideLoading();
                            unbindXPrinter();
                            UIUtils.showTapToDismissSnackbar(
                                    PrinterSettingActivity.this,
                                    rootView,
                                    getString(R.string.printer_error, getString(R.string.x_printer)),
                                    R.color.snack_bar_failure_color);
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e("disbinder","disconnected");
                unbindXPrinter();
                hideLoading();
                UIUtils.showTapToDismissSnackbar(
                        PrinterSettingActivity.this,
                        rootView,
                        getString(R.string.printer_error, getString(R.string.x_printer)),
                        R.color.snack_bar_failure_color);
            }
        };

        bindService(xPrinterIntent, conn, BIND_AUTO_CREATE);
    }

    /**
     * which is the chooser index: 0 LAN, 1 Bluetooth, 2 USB, 3 All. It goes unchanged to
     * PortSearchTask. Epson Discovery and the task run at the same time and both append rows to
     * adapter.data.
     */
    private void searchPrinters(final int which) {
        adapter.data.clear();
        adapter.notifyDataSetChanged();

        // Set before the permission check, so the flag is true even when the method then returns
        // early.
        epsonSearchInProcess = true;
        micronicsSearchInProgress = true;

        FilterOption filterOption = new FilterOption();
        // printers only, filtered by name
        filterOption.setDeviceType(1);
        filterOption.setEpsonFilter(0);
        try {
            // On API 31 and up, Bluetooth scanning needs this permission, so the method asks for
            // it and returns before either search starts or the progress dialog shows.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
                return;
            }
            else {
                // If starting discovery throws, the stack trace is printed and the port search
                // below still runs.
                Discovery.start(PrinterSettingActivity.this, filterOption, mDiscoveryListener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        new PortSearchTask(this).execute(which);

        // Shown after both searches are started; PortSearchTask or one of its model-name callbacks
        // dismisses it and stops discovery.
        mProgressDialog.show();
    }

    /**
     * Builds the chooser list. Fixed entries take indices 0 to 3, followed by an optional TSC
     * entry and then the XPrinter entry. For a category that is null, ORDER or PAYMENT, there are
     * five items: tscIndex stays -1, which never matches, and XPrinter is at 4. For any other
     * category, TSC is at 4 and XPrinter at 5.
     */
    private void searchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.printer_interface));
        List<String> items = new ArrayList<>();
        items.add("LAN");
        items.add("Bluetooth");
        items.add("USB");
        // Index 3, handled by the default case in PortSearchTask.
        items.add(getString(R.string.all).toUpperCase());

        int tscItemIndex = -1;
        int xPrinterItemIndex = 4;
        if(oldConfig.printerCategory == null || "ORDER".equals(oldConfig.printerCategory) || "PAYMENT".equals(oldConfig.printerCategory)) {
        }
        else {
            items.add(getString(R.string.connect_to_printer, getString(R.string.tsc_printer)));
            tscItemIndex = 4;
            xPrinterItemIndex = 5;
        }

        items.add(getString(R.string.connect_to_printer, getString(R.string.x_printer_lan)));
        final int tscIndex = tscItemIndex;
        final int xPrinterIndex = xPrinterItemIndex;
        // Any index that is neither the TSC nor the XPrinter entry is one of 0 to 3 and goes to
        // searchPrinters.
        builder.setItems(items.toArray(new String[0]),
                (dialog, which) -> {
                    dialog.dismiss();
                    if(which == tscIndex) {
                        AlertDialog.Builder dIPPort = new AlertDialog.Builder(this);
                        dIPPort.setTitle(getString(R.string.connect_to_printer_title, getString(R.string.tsc_printer)));

                        final View dialogView = View.inflate(PrinterSettingActivity.this, R.layout.add_printer, null);
                        dIPPort.setView(dialogView);

                        dIPPort.setPositiveButton(R.string.ok, (dialog1, which1) -> {
                            TextInputEditText ipEditText = dialogView.findViewById(R.id.input_ip_address);
                            Editable ipText = ipEditText.getText();

                            TextInputEditText portEditText = dialogView.findViewById(R.id.input_port);
                            Editable portText = portEditText.getText();

                            // A null text value gives an empty IP, which is still passed on to the
                            // probe.
                            String ip = "";
                            if(ipText != null)
                                ip = ipText.toString();
                            // A null port field gives 0, and unparsable text such as an empty
                            // string or "abc" makes parseInt throw. The catch then probes port 0
                            // instead.
                            try {
                                searchTscPrinter(ip, portText == null ? 0 : Integer.parseInt(portText.toString()));
                            }
                            catch (Exception e) {
                                searchTscPrinter(ip, 0);
                            }

                            // The search has already started on its own thread, so dismissing here
                            // does not wait for the result.
                            dialog1.dismiss();
                        });
                        dIPPort.setNegativeButton(R.string.cancel, (dialog12, which12) -> {
                            dialog12.dismiss();
                        });
                        dIPPort.create().show();
                    }
                    else if(which == xPrinterIndex) {
                        AlertDialog.Builder dIP = new AlertDialog.Builder(this);
                        dIP.setTitle(getString(R.string.connect_to_printer_title, getString(R.string.x_printer)));

                        final View dialogView = View.inflate(PrinterSettingActivity.this, R.layout.add_printer, null);

                        TextInputLayout portInputLayout = dialogView.findViewById(R.id.input_layout_port);
                        // Hidden because searchXPrinter always connects on port 9100.
                        portInputLayout.setVisibility(View.GONE);

                        dIP.setView(dialogView);

                        dIP.setPositiveButton(R.string.ok, (dialog1, which1) -> {
                            TextInputEditText ipEditText = dialogView.findViewById(R.id.input_ip_address);
                            Editable ipText = ipEditText.getText();
                            String ip = "";
                            if(ipText != null)
                                ip = ipText.toString();

                            searchXPrinter(ip);

                            dialog1.dismiss();
                        });
                        dIP.setNegativeButton(R.string.cancel, (dialog12, which12) -> {
                            dialog12.dismiss();
                        });
                        dIP.create().show();
                    }
                    else {
                        searchPrinters(which);
                    }
                });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Backs the result list. Every search path changes data directly and then calls
     * notifyDataSetChanged, so the list must only be touched on the UI thread.
     */
    private class PrinterSettingAdapter extends RecyclerView.Adapter<PrinterSettingVH> {
        List<PrinterConfiguration> data = new ArrayList<>();

        /**
         * Replaces the contents and stamps each entry with the old configuration's category; a
         * null list leaves the adapter empty.
         */
        public void setData(List<PrinterConfiguration> data){
            this.data.clear();

            if(data != null) {
                for (PrinterConfiguration info : data) {
                    info.printerCategory = oldConfig.printerCategory;
                    this.data.add(info);
                }
            }

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PrinterSettingVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_printer_info_row, parent, false);
            return new PrinterSettingVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PrinterSettingVH holder, int position) {
            holder.setData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class PrinterSettingVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        PrinterConfiguration data;

        TextView modelName, portName, macAddress;
        View rootView;
        Button printTestBtn;
        ImageView checkedIconImageView;

        PrinterSettingVH(View itemView) {
            super(itemView);

            rootView = itemView;
            modelName = itemView.findViewById(R.id.modelNameTextView);
            portName = itemView.findViewById(R.id.portNameTextView);
            macAddress = itemView.findViewById(R.id.macAddressTextView);
            printTestBtn = itemView.findViewById(R.id.print_test);
            checkedIconImageView = itemView.findViewById(R.id.checkedIconImageView);
            itemView.setOnClickListener(this);
            printTestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    print();
                }
            });
        }

        /**
         * Prints a test page to this row's printer through PrintService. The loading indicator is
         * hidden in both callbacks, and an error message is shown as a toast.
         */
        void print(){
            showLoading();
            PrintService.print(PrinterSettingActivity.this, this.data, new PrintTestDelegate(this.data), new PrintCallback() {
                @Override
                public void onSuccess() {
                    hideLoading();
                }

                @Override
                public void onError(String message) {
                    hideLoading();
                    Toast.makeText(PrinterSettingActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Fills the three text views according to the adaptor type. For TSC the model view shows a
         * fixed name, the port view shows the port and the MAC view shows the IP. Micronics shows
         * its port as port type and port joined by a colon, and Epson shows its target in the port
         * view.
         */
        void setData(PrinterConfiguration d) {
            this.data = d;

            if(data.adaptorType == PrinterConfiguration.ADAPTOR_TYPE.SUNMI) {
                modelName.setText(R.string.sunmi_built_in_printer);
                portName.setText(null);
                macAddress.setText(null);
            }
            else if(data.adaptorType == PrinterConfiguration.ADAPTOR_TYPE.MICRONICS) {
                modelName.setText(this.data.printerModel);
                portName.setText(this.data.printerPortType+":"+ this.data.printerPort);
                macAddress.setText(this.data.printerMAC);
            }
            else if(data.adaptorType == PrinterConfiguration.ADAPTOR_TYPE.EPSON) {
                modelName.setText(this.data.printerModel);
                portName.setText(this.data.target);
                macAddress.setText(this.data.printerMAC);
            }
            else if(data.adaptorType == PrinterConfiguration.ADAPTOR_TYPE.TSC) {
                modelName.setText(R.string.tsc_printer);
                portName.setText(this.data.printerPort);
                macAddress.setText(this.data.printerIP);
            }
            else if(data.adaptorType == PrinterConfiguration.ADAPTOR_TYPE.XPRINTER) {
                modelName.setText(R.string.x_printer);
                portName.setText(null);
                macAddress.setText(this.data.printerIP);
            }
            else {
                modelName.setText(null);
                portName.setText(null);
                macAddress.setText(null);
            }

            // Both branches set the highlight explicitly because holders are recycled, and a
            // reused row would otherwise keep the previous row's selected look.
            if(this.data.equals(oldConfig)) {
                checkedIconImageView.setVisibility(View.VISIBLE);
                rootView.setBackgroundColor(ContextCompat.getColor(PrinterSettingActivity.this,R.color.item_selected_bg_color));
            }
            else {
                checkedIconImageView.setVisibility(View.INVISIBLE);
                rootView.setBackground(null);
            }

            // Visibility is restored for every other type for the same recycling reason; only
            // XPrinter rows hide the port view.
            if(data.adaptorType == PrinterConfiguration.ADAPTOR_TYPE.XPRINTER) {
                portName.setVisibility(View.GONE);
            }
            else {
                portName.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onClick(View v) {
            onPrinterSelected(data);
        }
    }

    /**
     * Saves under the printer's own category, which every search path copied from oldConfig, then
     * closes the screen.
     */
    private void onPrinterSelected(PrinterConfiguration printer) {
        SnappySingleton.savePrinterConfiguration(this, printer, printer.printerCategory);
        finish();
    }

    /**
     * Holds the activity weakly so a pending search does not keep a closed screen alive. Both
     * callbacks, and the model-name callbacks, return early once it is gone.
     */
    private static class PortSearchTask extends AsyncTask<Integer, Void, List<PrinterConfiguration>> {
        WeakReference<PrinterSettingActivity> contextRef;

        PortSearchTask(PrinterSettingActivity context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<PrinterConfiguration> doInBackground(Integer... params) {
            if(contextRef.get() == null)
                return null;

            List<PrinterConfiguration> data = new ArrayList<>();
            switch (params[0]) {
                case 0:
                    data.addAll(MicronicsPrinterSetting.find(contextRef.get(), PrinterConfiguration.PORT_TYPE.ETHERNET));
                    break;
                case 1:
                    data.addAll(MicronicsPrinterSetting.find(contextRef.get(), PrinterConfiguration.PORT_TYPE.BLUETOOTH));
                    if(Utils.isSunmiEnabled(contextRef.get())) {
                        PrinterConfiguration pC = SunmiPrinterSetting.find(contextRef.get());
                        if(pC != null) {
                            data.add(pC);
                        }
                    }
                    data.addAll(XPrinterSetting.find(contextRef.get()));
                    break;
                case 2:
                    data.addAll(MicronicsPrinterSetting.find(contextRef.get(), PrinterConfiguration.PORT_TYPE.USB));
                    break;
                default:
                    data.addAll(MicronicsPrinterSetting.find(contextRef.get(), null));
                    if(Utils.isSunmiEnabled(contextRef.get())) {
                        PrinterConfiguration pC = SunmiPrinterSetting.find(contextRef.get());
                        if(pC != null) {
                            data.add(pC);
                        }
                    }
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<PrinterConfiguration> data) {
            if(contextRef.get() == null)
                return;

            for(PrinterConfiguration pC : data) {
                // Stamped here on the UI thread so that every row saves under the screen's
                // category.
                pC.printerCategory = contextRef.get().oldConfig.printerCategory;
            }

            contextRef.get().adapter.data.addAll(data);
            contextRef.get().adapter.notifyDataSetChanged();

            // Becomes true when at least one row needs a model-name lookup. Dismissal then moves
            // to that lookup's callback. For example, with three results where one has an empty
            // model and an adapter, the spinner stays until its callback runs.
            boolean needToHide = false;
            for(int i=0; i < data.size(); i++) {
                PrinterConfiguration p = data.get(i);
                if(p.printerModel == null || p.printerModel.isEmpty()) {
                    SnappyPrintAdapter adapter = PrintService.getAdapter(contextRef.get(), p);
                    if(adapter != null) {
                        needToHide = true;
                        adapter.getPrinterModelName(contextRef.get(), new GenericCallback<String, String>() {
                            @Override
                            public void onSuccess(String result) {
                                if(contextRef.get() == null)
                                    return;

                                // p is the same object held in the adapter list, so this notify
                                // shows the new name without re-adding the row.
                                p.printerModel = result;
                                contextRef.get().adapter.notifyDataSetChanged();
                                if (contextRef.get().mProgressDialog != null) {
                                    contextRef.get().mProgressDialog.dismiss();

                                    // Closing the spinner ends the search, so Epson discovery is
                                    // stopped at the same moment.
                                    try {
                                        Discovery.stop();
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                if(contextRef.get() == null)
                                    return;

                                // The lookup error is shown, and the spinner still closes so the
                                // screen is not blocked.
                                Toast.makeText(contextRef.get(), error, Toast.LENGTH_LONG).show();
                                if (contextRef.get().mProgressDialog != null) {
                                    contextRef.get().mProgressDialog.dismiss();

                                    try {
                                        Discovery.stop();
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // Runs only when no lookup is pending; otherwise the lookup callbacks handle dismissal
            // and stopping discovery.
            if(contextRef.get().mProgressDialog != null && !needToHide) {
                contextRef.get().mProgressDialog.dismiss();

                try {
                    Discovery.stop();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adds each Epson result on the UI thread, because the adapter list is only changed there.
     * Targets containing "local_printer" are skipped. Device type 1 maps to ETHERNET and any other
     * value maps to BLUETOOTH. The IP address is stored in printerPort, but the row shows the
     * target instead.
     */
    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    if (deviceInfo.getTarget().contains("local_printer")) {
                        return;
                    }
                    PrinterConfiguration PC = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.EPSON, null, deviceInfo.getDeviceType() == 1 ? PrinterConfiguration.PORT_TYPE.ETHERNET: PrinterConfiguration.PORT_TYPE.BLUETOOTH);
                    PC.target = deviceInfo.getTarget();
                    PC.printerModel = deviceInfo.getDeviceName();
                    PC.printerMAC = deviceInfo.getMacAddress();
                    PC.printerPort = deviceInfo.getIpAddress();
                    PC.printerCategory = oldConfig.printerCategory;

                    adapter.data.add(PC);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Print job for the row's test button. The timestamp is taken when the job is built,
     * appendData prints the adapter's test page, and the job reports no printer category.
     */
    private static class PrintTestDelegate implements PrintDelegate {
        long timestamp ;
        PrinterConfiguration info;

        PrintTestDelegate(PrinterConfiguration info) {
            this.info = info;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public void appendData(Context mainActivity, SnappyPrintAdapter printerAdapter) {
            printerAdapter.printTestPage();
        }

        @Override
        public long getTimeStamp() {
            return timestamp;
        }

        @Override
        public String getDisplayName(Context context) {
            return "Test Page";
        }

        @Override
        public String getPrinterCategory() {
            return null;
        }
    }
}
