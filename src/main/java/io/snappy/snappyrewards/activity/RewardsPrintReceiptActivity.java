/*
 * Lists the receipts for a finished rewards flow and prints them one after another. onCreate
 * requires a RewardsFlowContext extra. It takes the print entries from the intent or builds them
 * with createPrintInfo. Pressing Print first checks printer status, then doSequentialPrint chains
 * PrintService callbacks. Each success starts the next entry, and the activity finishes after the
 * last one. A failure trims the list to the failed entry and those after it, then redraws the
 * view, so a retry skips receipts that already printed. The Back key is ignored; the user leaves
 * through the confirm dialog or by printing everything.
 */
package io.snappy.snappyrewards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.RedeemTransaction;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsPrintInfo;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;

public class RewardsPrintReceiptActivity extends RewardsBaseActivity {

    public static final String INTENT_PRINT_INFO = "printInfoList";

    List<RewardsPrintInfo> printInfoList = new ArrayList<RewardsPrintInfo>();

    Button printBtn;
    View exitBtn;

    RewardsFlowContext flowContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_print_receipt);
        // The Intent extra key is the literal "flowContext", which is separate from
        // INTENT_PRINT_INFO.
        flowContext = getIntent().getParcelableExtra("flowContext");

        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this);
            return;
        }
        // use the passed print info, else build it from flowContext
        printInfoList = getIntent().getParcelableArrayListExtra(INTENT_PRINT_INFO);
        // If the extra is missing or empty, the entries are derived from the flow context instead.
        if (printInfoList == null || printInfoList.isEmpty()) {
            printInfoList = createPrintInfo(flowContext);
        }
        updatePrintView();
    }

    /**
     * The empty body swallows Back, so this screen closes only through the exit dialog or after
     * all prints succeed.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Rebuilds the rows from the current printInfoList. It runs from onCreate and again after a
     * print error, and removeAllViews keeps rows from piling up. Listeners are set again on each
     * call, replacing the earlier ones.
     */
    private void updatePrintView() {
        LinearLayout printInfoView = findViewById(R.id.rewards_print_info_container);
        printInfoView.removeAllViews();
        for (RewardsPrintInfo pi : printInfoList) {
            View row = getLayoutInflater().inflate(R.layout.view_rewards_print_info, printInfoView, false);
            TextView info1 = row.findViewById(R.id.rewards_print_info1);
            info1.setText(pi.getDescription(this));
            TextView info2 = row.findViewById(R.id.rewards_print_info2);
            info2.setText(pi.getDescriptionAmount(this, store));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int margin = getResources().getDimensionPixelSize(R.dimen.rewards_medium_padding);
            lp.setMargins(0, margin, 0, 0);

            printInfoView.addView(row, lp);
        }
        printBtn = findViewById(R.id.rewards_print_button);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrint();
            }
        });

        exitBtn = findViewById(R.id.rewards_print_exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(RewardsPrintReceiptActivity.this)
                        .setTitle(R.string.print_exit_title)
                        .setMessage(R.string.print_exit_body)
                        .setPositiveButton(R.string.print_exit_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton(R.string.print_exit_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // Tapping outside the dialog dismisses it, the same as Cancel, and the activity
                // stays open.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RewardsPrintReceiptActivity.this, RewardsSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds entries in a fixed order: deposit, bill payment, one per redeem transaction, earned
     * rewards, then coupon. Each is added only when its part of the context is present. If the
     * context's telephone is empty, the first redeem transaction that has one supplies it, and
     * otherwise the gain transaction does. That number then carries into every later entry,
     * including the coupon entry.
     */
    public static List<RewardsPrintInfo> createPrintInfo(RewardsFlowContext flowContext) {
        List<RewardsPrintInfo> list = new ArrayList<RewardsPrintInfo>();
        String telephone = flowContext.telephone;

        if (flowContext.depositTransaction != null) {
            RewardsPrintInfo pi = RewardsPrintInfo.createDepositInfo(
                    flowContext.depositTransaction.id,
                    flowContext.originalDepositAmount,
                    flowContext.depositTransaction.deposit,
                    flowContext.staffName,
                    flowContext.tableNo,
                    telephone);

            list.add(pi);
        }
        if (flowContext.payBillTransaction != null) {
            RewardsPrintInfo pi = RewardsPrintInfo.createPayBillInfo(
                    flowContext.tableNo,
                    flowContext.staffName,
                    flowContext.payBillTransaction.id,
                    flowContext.totalBillAmount,
                    flowContext.tipAmount,
                    flowContext.payBillTransaction.spending,
                    flowContext.payBillTransaction.paidAmount,
                    flowContext.payBillTransaction.getUnpaid(),
                    telephone);
            list.add(pi);
        }
        if (!Utils.isEmpty(flowContext.redeemTransactions)) {
            for (RedeemTransaction redeem : flowContext.redeemTransactions) {
                // For example, with no telephone in the context, the first redeem transaction's
                // number is used for that entry and all later ones. Earlier deposit and bill
                // entries keep the empty value.
                if (TextUtils.isEmpty(telephone)) {
                    telephone = redeem.transaction.telephone;
                }
                RewardsPrintInfo pi = RewardsPrintInfo.createRedeemInfo(
                        flowContext.tableNo,
                        flowContext.staffName,
                        redeem.transaction.id,
                        redeem.redeemedItemCode,
                        redeem.redeemedItemName,
                        telephone);
                list.add(pi);
            }
        }
        if (flowContext.gainTransaction != null) {
            if (TextUtils.isEmpty(telephone)) {
                telephone = flowContext.gainTransaction.telephone;
            }
            // Any positive creditEarned marks the reward as CASHBACK. Zero or less marks it as
            // POINTS, while pointsEarned is passed either way.
            EarnRewardRequest.REWARD_TYPE rewardType =
                    (flowContext.gainTransaction.creditEarned > 0) ?
                            EarnRewardRequest.REWARD_TYPE.CASHBACK : EarnRewardRequest.REWARD_TYPE.POINTS;
            RewardsPrintInfo pi = RewardsPrintInfo.createGainRewardsInfo(
                    flowContext.tableNo,
                    flowContext.staffName,
                    flowContext.gainTransaction.id,
                    rewardType,
                    flowContext.gainTransaction.pointsEarned,
                    flowContext.rewardRegistrationBonus,
                    telephone);
            list.add(pi);
        }
        if (flowContext.couponName != null) {
            RewardsPrintInfo pi = RewardsPrintInfo.createCouponSentInto(flowContext.couponName, telephone);
            list.add(pi);
        }
        return list;
    }

    private void onPrint() {
        // The button stays disabled through the whole run to block a second concurrent print
        // chain. Only the error paths enable it again, because full success ends in finish().
        printBtn.setEnabled(false);
        showLoading();

        PrintService.getPrinterStatus(this, new PrintCallback() {
                    @Override
                    public void onSuccess() {
                        // A status result can arrive after the inherited isInitialized flag has
                        // turned false. In that case the callback returns without touching views
                        // or starting a print.
                        if (!isInitialized) {
                            return;
                        }
                        doSequentialPrint(0);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (!isInitialized) {
                            return;
                        }
                        printBtn.setEnabled(true);
                        hideLoading();
                        Toast.makeText(RewardsPrintReceiptActivity.this,
                                R.string.printer_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    private void doSequentialPrint(int index) {
        // Reaching the end means every entry printed, so the screen closes. An empty list closes
        // it right after the printer status check.
        if (index >= printInfoList.size()) {
            finish();
            return;
        }
        // The anonymous callbacks can only capture a final copy of the index.
        final int _index = index;
        PrintService.print(this, printInfoList.get(index), new PrintCallback() {
            @Override
            public void onSuccess() {
                // Printing moves forward only from each success callback, so receipts never print
                // in parallel.
                doSequentialPrint(_index + 1);
            }

            @Override
            public void onError(String errorMessage) {
                onPrintError(_index);
            }
        });
    }

    /**
     * Keeps the failed entry and those after it. For example, with 4 entries and a failure at
     * index 2, the list becomes entries 2 and 3. A retry then runs doSequentialPrint(0) on this
     * shorter list, so entries 0 and 1 are not printed again.
     */
    private void onPrintError(int index) {
        printBtn.setEnabled(true);
        hideLoading();
        // remove succeeded prints
        List<RewardsPrintInfo> list = new ArrayList<RewardsPrintInfo>();
        for (int i = index; i < printInfoList.size(); i++) {
            list.add(printInfoList.get(i));
        }
        printInfoList = list;
        updatePrintView();
        Toast.makeText(this, R.string.error_print_receipt, Toast.LENGTH_LONG).show();
    }
}
