/*
 * Shows a settings screen as a list of ItemList rows: a printer title row followed by a printer
 * status row. onCreate hands one shared list to a SettingListAdapter, fills it through
 * populateSettingList and attaches the adapter to the list view. Tapping the printer row opens the
 * printer settings screen for a result. When that screen returns, the list is rebuilt. The printer
 * row's text depends on whether a print adapter exists and whether needed Bluetooth is on; a ready
 * printer row is later rewritten in place by an asynchronous status check that asks the adapter to
 * redraw.
 */
package io.snappy.common.activity.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.snappy.common.R;
import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.SnappySingleton;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to decide when
     * the list must be rebuilt.
     */
    static int PRINTER_SET_REQUEST_CODE = 40;

    // adapters
    protected List<ItemList> list;
    /**
     * The adapter is built on the same list instance, so clear and add calls made through the
     * adapter also change list.
     */
    protected SettingListAdapter adapter;



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_setting);

        // Display back button
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }

        // initialize setting list view
        list = new ArrayList<ItemList>();
        // The adapter must exist before populateSettingList runs, because that method calls
        // adapter.clear and adapter.add.
        adapter = new SettingListAdapter(this, list);

        // add items
        populateSettingList();

        // Inflate main menu list view with items
        ListView mainMenulistView = (ListView) findViewById(R.id.setting_list);
        mainMenulistView.setAdapter(adapter);
        mainMenulistView.setOnItemClickListener(this);
        mainMenulistView.setDivider(null);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
        // Positions follow the order of rows added in populateSettingList: 0 is the title row,
        // which isEnabled reports as not clickable, and 1 is the printer row.
        switch (position){
            case 1:
                PrinterSavedConfiguration savedConfiguration = SnappySingleton.getPrinterConfiguration(this);
                PrinterConfiguration printerConfiguration = savedConfiguration.defaultConfig;
                // With no saved default configuration, a configuration built from a null string is
                // passed so the printer settings screen can still open.
                if(printerConfiguration == null) {
                    printerConfiguration = new PrinterConfiguration((String) null);
                }
                this.startActivityForResult(PrinterSettingActivity.getCreateIntent(this, printerConfiguration), PRINTER_SET_REQUEST_CODE);
                break;
            case 0:
            default:
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the request code is checked, not the result code, so the list is rebuilt even when
        // the printer screen returns without a change.
        if(requestCode == PRINTER_SET_REQUEST_CODE) {
            populateSettingList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                return true;
        }

        // Any menu item other than the home arrow falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    protected void populateSettingList(){
        // Clearing first keeps repeated calls, such as the one after returning from printer
        // settings, from appending duplicate rows.
        adapter.clear();

        // Setting title
        adapter.addTitle(getString(R.string.printer));

        adapter.add(getPrinterInfo());

    }

    /**
     * Builds the printer row in one of three forms: with no print adapter, a red blinking
     * "unselected" row; with a Bluetooth-dependent adapter while Bluetooth is missing or off, a
     * red blinking warning row; otherwise a device row with name and description whose first line
     * is later replaced by the status callback.
     */
    private ItemList getPrinterInfo(){

        final SnappyPrintAdapter printAdapter = PrintService.getAdapter(this);

        // The text information
        final List<TextInfo> textList = new ArrayList<>();

        if(printAdapter == null){

            // Add card title
            textList.add(new TextInfo(getString(R.string.printer_unselected),  R.id.menuTextView, R.anim.blink, Color.RED));

            // Return the item
            return new ItemList(R.layout.list_main_row, textList, true, null);

        } else {

            // getDefaultAdapter returns null on a device without Bluetooth, which is why the check
            // below tests for null before isEnabled.
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Check if bluetooth is on
            if(printAdapter.isBluetoothDependent() && (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())){

                // Add card title
                textList.add(new TextInfo(getString(R.string.bluetooth_disable), R.id.menuTextView, R.anim.blink, Color.RED));

                // Return the item
                return new ItemList(R.layout.list_main_row, textList, true, printAdapter.getType());

            } else {

                // Add information
                textList.add(new TextInfo(printAdapter.getName(), R.id.deviceTextView));
                // Order matters: the status callbacks replace entry 0, the name line, and leave
                // the description at entry 1.
                textList.add(new TextInfo(printAdapter.getDescription(), R.id.deviceDetailTextView));

                // Check if printer is working
                PrintService.getPrinterStatus(this, new PrintCallback() {
                    @Override
                    public void onSuccess() {
                        String text = printAdapter.getName() + ": " + getString(R.string.print_ready);
                        textList.set(0, new TextInfo(text, R.id.deviceTextView));
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String error) {
                        // The error text is appended right after the not-connected string, e.g.
                        // name "P1" gives "P1: " followed by that string and the error.
                        String text = printAdapter.getName() + ": " + getString(R.string.print_not_connected) + error;
                        // Unlike the success case, the error line is drawn in red.
                        textList.set(0, new TextInfo(text, R.id.deviceTextView, Color.RED));
                        adapter.notifyDataSetChanged();
                    }
                });

                // Return the item
                return new ItemList(R.layout.printer_device_row, textList, true, printAdapter.getType());

            }
        }

    }
}
