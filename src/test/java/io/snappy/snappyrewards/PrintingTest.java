/*
 * Drives the app's printing under Robolectric and checks what reaches a local printer listener
 * (PrinterStub), with a server (StubControl) reset before each test. Each test logs in first. It
 * then picks a printer, either by saving a PrinterConfiguration through SnappySingleton or by
 * driving the printer setting screen's dialogs. Receipts are printed straight from the earn flow
 * (queueOff turns the queue off and stops the print thread) or through the application's print
 * thread and its queue screen. Status and print calls answer through a PrintCallback that writes
 * "ok" or the error text into a one-slot array, which the tests poll with Screens.waitUntil.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import io.snappy.common.activity.PrinterQueueActivity;
import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.activity.setting.PrinterSettingActivity;
import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.xprinter.PosPrinterService;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.view.SnappyTelephoneField;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterMobileActivity;
import io.snappy.snappyrewards.activity.RewardsPrintReceiptActivity;
import io.snappy.snappyrewards.activity.RewardsSettingsActivity;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsPrintInfo;
import io.snappy.snappyrewards.util.RewardsUtil;
import stubserver.PrinterStub;
import stubserver.StubControl;

/** Choosing a printer, receipts at the end of a flow, re-print, the print queue and the printer adapters. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    @Before
    public void freshServerAndPrinter() {
        // Resets the server, starts the printer listener and empties what it has received, so each
        // test's checks on PrinterStub.received() see only that test's output.
        StubControl.reset();
        PrinterStub.start();
        PrinterStub.clear();
        // Host quirks: Robolectric creates no service on bindService (hand it the real PosPrinterService's
        // binder), and its unbindService calls onServiceDisconnected, which Android does not.
        shadowOf(Screens.app()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(Screens.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Screens.app(), PosPrinterService.class),
                Robolectric.setupService(PosPrinterService.class).onBind(null));
    }

    @Test
    public void xprinterOnLanIsFoundChosenAndPrintsATestPage() {
        // The printer screen is reached through row index 1 of the settings list; Screens.next
        // returns the screen that the click started.
        Screens.start(Screens.login("S2002", "carol", "2468"));
        RewardsSettingsActivity settings = Screens.start(new Intent(Screens.app(), RewardsSettingsActivity.class));
        clickRow(settings.findViewById(R.id.setting_list), 1);
        PrinterSettingActivity printers = Screens.next(PrinterSettingActivity.class);

        xprinterIpDialog("127.0.0.1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RecyclerView list = printers.findViewById(R.id.printer_list);
        assertTrue(Screens.waitUntil(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.macAddressTextView)).getText().toString());
        // The test page's output holds "Bold Text" and an IP line; the wait is on the first, so
        // the second is checked once printing has arrived.
        row.findViewById(R.id.print_test).performClick();
        assertTrue(Screens.waitUntil(() -> PrinterStub.received().contains("Bold Text")));
        assertTrue(PrinterStub.received().contains("IP Address : 127.0.0.1"));

        // Tapping the row itself saves the printer and finishes the screen; the saved
        // configuration is checked after the pending-search case below.
        row.performClick();
        assertTrue(printers.isFinishing());
        // a search still pending when its screen closes releases the printer service
        ActivityController<PrinterSettingActivity> left = Robolectric.buildActivity(PrinterSettingActivity.class,
                PrinterSettingActivity.getCreateIntent(Screens.app(), new PrinterConfiguration((String) null))).setup();
        // The IP dialog is opened but not confirmed, so no search runs yet; the wait for zero
        // bound connections shows the earlier screen's binding is gone before this one binds.
        AlertDialog ipAgain = xprinterIpDialog("127.0.0.1");
        assertTrue(Screens.waitUntil(() -> shadowOf(Screens.app()).getBoundServiceConnections().isEmpty()));
        ipAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();                   // the OK button's listener
        // Right after the OK listener runs, exactly one connection is held by the pending search,
        // and destroying its screen must bring the count back to zero.
        assertEquals(1, shadowOf(Screens.app()).getBoundServiceConnections().size());
        left.pause().stop().destroy();
        assertTrue(shadowOf(Screens.app()).getBoundServiceConnections().isEmpty());
        // The row tapped earlier saved the XPRINTER adapter type and the IP as the default
        // configuration.
        PrinterConfiguration chosen = SnappySingleton.getPrinterConfiguration(Screens.app()).defaultConfig;
        assertEquals(PrinterConfiguration.ADAPTOR_TYPE.XPRINTER, chosen.adaptorType);
        assertEquals("127.0.0.1", chosen.printerIP);
        // the settings' printer row asks the chosen printer for its status
        RewardsSettingsActivity again = Screens.start(new Intent(Screens.app(), RewardsSettingsActivity.class));
        // The status text shows only after the printer has answered, hence the wait.
        assertTrue(Screens.waitUntil(() -> Screens.visibleTexts(again.getWindow().getDecorView()).contains("XPrinter: Ready")));
    }

    @Test
    public void earnFlowEndsByPrintingTheReceipt() {
        Screens.start(Screens.login("S2002", "carol", "2468"));
        choosePrinter(xprinter());
        queueOff();

        // With the queue off, ending the flow prints directly and returns to the main selection
        // screen.
        endEarnFlow();

        Screens.next(MainSelectionActivity.class);
        // 42.50 at 2 points per dollar gives 85; the rest of the receipt is checked only after
        // this line arrives, so that it is complete.
        assertTrue(Screens.waitUntil(() -> PrinterStub.received().contains("Reward earned: 85 points")));
        String receipt = PrinterStub.received();
        assertTrue(receipt, receipt.contains("Harbour Grill"));
        assertTrue(receipt, receipt.contains("#12"));
        assertTrue(receipt, receipt.contains("Transaction:"));
        assertTrue(receipt, receipt.contains("6175550103"));
    }

    @Test
    public void withNoPrinterTheReceiptStaysForReprint() {
        Screens.start(Screens.login("S2002", "carol", "2468"));
        queueOff();

        endEarnFlow();

        // With no printer saved, the flow stops on the receipt screen instead of the main one and
        // shows the 85 points.
        RewardsPrintReceiptActivity receipts = Screens.next(RewardsPrintReceiptActivity.class);
        assertTrue(Screens.visibleTexts(receipts.getWindow().getDecorView()).contains("85 points"));
        // Printing there toasts printer_not_available and leaves the button enabled and the screen
        // open, so the print can be tried again.
        receipts.findViewById(R.id.rewards_print_button).performClick();
        assertTrue(Screens.waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(Screens.app().getString(R.string.printer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(receipts.findViewById(R.id.rewards_print_button).isEnabled());
        assertFalse(receipts.isFinishing());
        // and a print job sent to no printer says so
        String[] said = new String[1];
        // The print call without a configuration uses the saved default; since none is saved, it
        // reports printer_not_set through onError.
        PrintService.print(Screens.app(), gainReceipt(), callback(said));
        assertEquals(Screens.app().getString(R.string.printer_not_set), said[0]);

        // Once a printer is saved, the same button prints and the screen finishes itself.
        choosePrinter(xprinter());
        receipts.findViewById(R.id.rewards_print_button).performClick();
        assertTrue(Screens.waitUntil(receipts::isFinishing));
        assertTrue(Screens.waitUntil(() -> PrinterStub.received().contains("Reward earned: 85 points")));
    }

    @Test
    public void printQueueListsPrintsAllAndClears() {
        Screens.start(Screens.login("S2002", "carol", "2468"));
        // queueOff is not called here, so each of the two flows adds a task to the print thread
        // instead of printing.
        endEarnFlow();
        endEarnFlow();
        RewardsApplication app = (RewardsApplication) Screens.app();
        assertTrue(Screens.waitUntil(() -> app.getPrintThread().getPrintTasks().size() == 2));

        RewardsSettingsActivity settings = Screens.start(new Intent(Screens.app(), RewardsSettingsActivity.class));
        assertTrue(Screens.visibleTexts(settings.getWindow().getDecorView()).contains("Receipts waiting to print: 2"));
        // Row 6 of the settings list opens the queue screen, which lists one row per queued task.
        clickRow(settings.findViewById(R.id.setting_list), 6);
        PrinterQueueActivity queue = Screens.next(PrinterQueueActivity.class);
        RecyclerView list = queue.findViewById(R.id.print_list);
        assertTrue(Screens.waitUntil(() -> list.getChildCount() == 2));

        // With no printer saved, printing the queue toasts "Printer " followed by printer_not_set.
        queue.findViewById(R.id.print_list_print).performClick();           // no printer yet
        assertEquals("Printer " + Screens.app().getString(R.string.printer_not_set), ShadowToast.getTextOfLatestToast());

        choosePrinter(xprinter());
        queue.findViewById(R.id.print_list_print).performClick();
        assertTrue(Screens.waitUntil(() -> app.getPrintThread().getPrintTasks().isEmpty() && list.getChildCount() == 0));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences: two receipts give three pieces, hence "> 2" here and exactly 2 below.
        assertTrue(Screens.waitUntil(() -> PrinterStub.received().split("Reward earned: 85 points", -1).length > 2));
        String printed = PrinterStub.received();
        assertEquals(printed, 2, printed.split("Reward earned: 85 points", -1).length - 1);

        // Saving null leaves no printer, so the third receipt stays queued; clear empties both the
        // thread's tasks and the adapter without any wait.
        choosePrinter(null);
        endEarnFlow();
        assertTrue(Screens.waitUntil(() -> app.getPrintThread().getPrintTasks().size() == 1));
        queue.findViewById(R.id.print_list_clear).performClick();
        assertTrue(app.getPrintThread().getPrintTasks().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());

        // a closed queue screen no longer listens for the print thread's changes
        long listening = queueListeners();
        // Each queue screen registers one receiver for printThreadDataChange: setup adds one and
        // destroy must remove it again.
        ActivityController<PrinterQueueActivity> another = Robolectric.buildActivity(PrinterQueueActivity.class).setup();
        assertEquals(listening + 1, queueListeners());
        another.pause().stop().destroy();
        assertEquals(listening, queueListeners());
    }

    @Test
    public void epsonTscAndStarPrintThroughTheirPathsAndAnswerStatus() {
        Screens.start(Screens.login("S2002", "carol", "2468"));
        // Epson: the discovery names the printer at 127.0.0.1 (as -Depson.printers does for a run)
        System.setProperty("epson.printers", "TM-T88VI@127.0.0.1");
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        PrinterSettingActivity printers = Screens.start(PrinterSettingActivity.getCreateIntent(Screens.app(), new PrinterConfiguration((String) null)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);     // LAN
        RecyclerView list = printers.findViewById(R.id.printer_list);
        // the Star search of the LAN, run alongside, takes StarIO's time to give up
        assertTrue(Screens.waitUntil(() -> list.getChildCount() >= 1) || Screens.waitUntil(() -> list.getChildCount() >= 1));
        assertEquals("TM-T88VI", ((TextView) list.getChildAt(0).findViewById(R.id.modelNameTextView)).getText().toString());
        System.clearProperty("epson.printers");
        // Choosing the found row saves its target as "TCP:" followed by the IP.
        list.getChildAt(0).performClick();
        PrinterConfiguration epson = SnappySingleton.getPrinterConfiguration(Screens.app()).defaultConfig;
        assertEquals("TCP:127.0.0.1", epson.target);

        assertStatus(epson, null);
        String[] said = new String[1];
        PrintService.print(Screens.app(), epson, gainReceipt(), callback(said));
        assertTrue(Screens.waitUntil(() -> said[0] != null) || Screens.waitUntil(() -> said[0] != null));
        assertEquals("ok", said[0]);
        assertTrue(PrinterStub.received(), Screens.waitUntil(() -> PrinterStub.received().contains("Reward earned: 85 points")));

        // TSC: a label printer over IP and port
        PrinterStub.clear();
        // This configuration names the IP and port in separate fields, unlike the target string
        // above; its output is checked for "PRINT 1,1" as well as the receipt text.
        PrinterConfiguration tsc = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.TSC, null, PrinterConfiguration.PORT_TYPE.ETHERNET);
        tsc.printerIP = "127.0.0.1";
        tsc.printerPort = "9100";
        assertStatus(tsc, null);
        // The shared slot is set back to null before each call, so a wait sees only the new
        // answer.
        said[0] = null;
        PrintService.print(Screens.app(), tsc, gainReceipt(), callback(said));
        assertTrue(Screens.waitUntil(() -> "ok".equals(said[0]) && PrinterStub.received().contains("PRINT 1,1")));
        assertTrue(PrinterStub.received().contains("Reward earned: 85 points"));

        // a printer that isn't there answers with an error (port 9 has no listener)
        PrinterConfiguration noEpson = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.EPSON, null, PrinterConfiguration.PORT_TYPE.ETHERNET);
        // The target can carry a port after the IP; ":9" points it at a port with no listener.
        noEpson.target = "TCP:127.0.0.1:9";
        assertStatus(noEpson, "Unable to connect to printer");
        tsc.printerPort = "9";
        assertStatus(tsc, "Unable to connect to printer");
        said[0] = null;
        PrintService.print(Screens.app(), tsc, gainReceipt(), callback(said));
        assertTrue(Screens.waitUntil(() -> said[0] != null));
        // A failed print reports text starting "Unable to print", while a failed status check
        // reports "Unable to connect to printer".
        assertTrue(said[0], said[0].startsWith("Unable to print"));
        PrinterConfiguration noXprinter = xprinter();
        noXprinter.printerIP = "127.0.0.2";
        assertStatus(noXprinter, "Unable to connect to printer");

        // Star (Micronics): as far as StarIO goes without a device, the status still answers
        PrinterConfiguration star = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.MICRONICS, null, PrinterConfiguration.PORT_TYPE.ETHERNET);
        // For the MICRONICS adapter type the address goes in printerPort, not printerIP or target.
        star.printerPort = "TCP:127.0.0.2";
        String[] starStatus = new String[1];
        PrintService.getPrinterStatus(Screens.app(), star, callback(starStatus));
        // StarIO gives up after the adapter's 10 s timeout
        assertTrue(Screens.waitUntil(() -> starStatus[0] != null) || Screens.waitUntil(() -> starStatus[0] != null));
        // With no device answering, the status reports print_not_connected rather than a connect
        // error.
        assertEquals(Screens.app().getString(R.string.print_not_connected), starStatus[0]);
        star.printerModel = "TSP143IIILAN";                                  // a raster printer
        String[] starPrint = new String[1];
        PrintService.print(Screens.app(), star, gainReceipt(), callback(starPrint));
        assertTrue(Screens.waitUntil(() -> starPrint[0] != null) || Screens.waitUntil(() -> starPrint[0] != null));
        // Printing with the model set reports an error that starts with "Error".
        assertTrue(starPrint[0], starPrint[0].startsWith("Error"));
    }

    // ------------------------------------------------------------------

    /** On a printer screen's interface dialog, chooses "Connect to XPrinter (LAN)" and types the IP into the dialog it opens. */
    private static AlertDialog xprinterIpDialog(String ip) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        // The dialog is returned without OK being pressed, so callers choose when the search
        // starts.
        AlertDialog ipDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ipDialog.findViewById(R.id.input_ip_address)).setText(ip);
        return ipDialog;
    }

    private static long queueListeners() {
        // Counts the app's registered receivers whose filter has the printThreadDataChange action;
        // the queue test expects one for each open queue screen.
        return shadowOf(Screens.app()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("printThreadDataChange")).count();
    }

    /** An earn flow at table 12 for a $42.50 bill from its phone step: the stand-in earns 2 points per dollar. */
    private static void endEarnFlow() {
        // The context goes in the "flowContext" extra, so the flow starts at the phone step with
        // the table, staff and bill already set.
        RewardsFlowContext flow = new RewardsFlowContext();
        flow.tableNo = "12";
        flow.staffName = "carol";
        flow.totalBillAmount = 42.5;
        RewardsGainEnterMobileActivity mobile = Screens.start(
                new Intent(Screens.app(), RewardsGainEnterMobileActivity.class).putExtra("flowContext", flow));
        ((SnappyTelephoneField) mobile.findViewById(R.id.enter_mobile_mobile_field)).getInputField().setText("6175550103");
        // Where next leads depends on the printer and queue settings: the main screen after a
        // direct print, or the receipt screen when no printer is saved.
        mobile.findViewById(R.id.enter_mobile_next_button).performClick();
    }

    /** The gain receipt that the earn flow above makes. */
    private static RewardsPrintInfo gainReceipt() {
        // Table 12, staff carol, 85 points and the same phone as endEarnFlow; "T900" and the 0 are
        // passed as they stand.
        return RewardsPrintInfo.createGainRewardsInfo("12", "carol", "T900", EarnRewardRequest.REWARD_TYPE.POINTS, 85, 0, "6175550103");
    }

    private static PrinterConfiguration xprinter() {
        PrinterConfiguration conf = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.XPRINTER, null, PrinterConfiguration.PORT_TYPE.ETHERNET);
        conf.printerIP = "127.0.0.1";
        return conf;
    }

    private static void choosePrinter(PrinterConfiguration conf) {
        // Saving null leaves no chosen printer; the queue test relies on this to keep a receipt
        // waiting.
        SnappySingleton.savePrinterConfiguration(Screens.app(), conf, null);
    }

    private static void queueOff() {
        // Turns the queue setting off and stops the application's print thread, so receipts are
        // printed by the flow itself.
        RewardsUtil.setUsePrintQueue(Screens.app(), false);
        ((RewardsApplication) Screens.app()).terminatePrintThread();
    }

    private static void clickRow(ListView list, int position) {
        // Passes a view freshly built by the adapter as the clicked view, so the click does not
        // depend on the row being laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * onSuccess stores "ok" and onError stores the reason, so a non-null slot shows an answer has
     * come and its text shows which branch ran.
     */
    private static PrintCallback callback(String[] said) {
        return new PrintCallback() {
            @Override
            public void onSuccess() {
                said[0] = "ok";
            }

            @Override
            public void onError(String reason) {
                said[0] = reason;
            }
        };
    }

    /**
     * Waits for any answer, then passes on "ok" when errorStart is null, or on an answer that
     * starts with errorStart.
     */
    private static void assertStatus(PrinterConfiguration conf, String errorStart) {
        String[] said = new String[1];
        PrintService.getPrinterStatus(Screens.app(), conf, callback(said));
        assertTrue(Screens.waitUntil(() -> said[0] != null));
        if (errorStart == null) assertEquals("ok", said[0]);
        else assertTrue(said[0], said[0].startsWith(errorStart));
    }
}
