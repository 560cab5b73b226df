/*
 * Builds a registration form from the store's attribute list, sends the entered values to the
 * rewards service and then starts the next screen of the current flow. getCreateIntent packs the
 * flow context, next step, customer id, user token and check-in record into extras, and onCreate
 * reads them back and builds one input per attribute. onRegister runs validate and sends either a
 * rewards registration or a membership registration. On success it goes on to onRewardsNext,
 * onPunchCardNext, onMembershipNext or the checked-in screen. Date fields round-trip through
 * SelectDateActivity using the shared sdf format. In the CHECKED_IN step an idle timer opens
 * CountDownActivity after 20 seconds without user interaction.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import cz.msebera.android.httpclient.Header;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.snappy.common.model.MembershipRegistrationAttribute;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CustomerStoreRewards;
import io.snappy.snappyrewards.model.EarnPunchCardResponse;
import io.snappy.snappyrewards.model.MembershipRegistrationRequest;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsRegistrationRequest;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;

public class MembershipRegisterActivity extends RewardsBaseActivity {

    /**
     * Extra keys shared by getCreateIntent and onCreate, so a key renamed in one place must be
     * renamed in the other.
     */
    private static final String INTENT_ARG_NEXT_STEP = "nextStep";

    private static final String INTENT_ARG_USER_TOKEN = "userToken";

    private static final String INTENT_ARG_CUSTOMERID = "customerId";

    private static final String INTENT_ARG_CHECKED_IN_USER = "checkedInUser";

    /**
     * Request codes that onActivityResult uses to tell a countdown result from a date-picker
     * result.
     */
    private static final int COUNT_DOWN_REQUEST = 117;

    private static final int SELECT_DATE_REQUEST = 118;

    EditText telephone;

    /**
     * Single date format used to display picked dates, to parse them back when reopening the
     * picker, and to convert them in validate, so all three stay consistent only while this one
     * pattern is used.
     */
    SimpleDateFormat sdf;

    /**
     * Chooses both the attribute list that is shown and the server call and follow-up screen used
     * after registration.
     */
    public enum NEXT_STEP {
        REWARD,
        MEMBERSHIP,
        PUNCH_CARD,
        CHECKED_IN
    }

    /**
     * One entry per shown input, in the same order as the store's attribute list, so validate
     * visits the fields in display order.
     */
    List<AttributePair> attributeViews = new ArrayList<>();

    String userToken;
    String customerId;

    RewardsFlowContext flowContext;
    NEXT_STEP nextStep;
    /**
     * Balance counter kept by the text watcher; it only matters while notMandatory is true and
     * decides when the button reads Skip or Register.
     */
    int canSkip;
    /**
     * True only when no shown attribute is mandatory, which includes an empty attribute list.
     */
    boolean notMandatory;

    /**
     * Check-in record passed in by the caller; it is read only in the CHECKED_IN success path,
     * which fills in its name and points.
     */
    RewardsCheckinResponse checkInUser;

    /**
     * The next step is stored by its enum name, and onCreate rebuilds it with valueOf. An intent
     * that lacks that extra makes valueOf throw, so callers should build the intent here.
     */
    public static Intent getCreateIntent(Context context,
                                         RewardsFlowContext flowContext,
                                         NEXT_STEP nextStep,
                                         String customerId,
                                         String secondCardUserToken,
                                         RewardsCheckinResponse checkInUser) {

        Intent intent = new Intent(context, MembershipRegisterActivity.class);
        intent.putExtra("flowContext", flowContext);
        intent.putExtra(INTENT_ARG_NEXT_STEP, nextStep.name());
        intent.putExtra(INTENT_ARG_USER_TOKEN, secondCardUserToken);
        intent.putExtra(INTENT_ARG_CUSTOMERID, customerId);
        intent.putExtra(INTENT_ARG_CHECKED_IN_USER, checkInUser);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enum.valueOf throws on a null or unknown name, so this line requires the extra written
        // by getCreateIntent.
        nextStep = MembershipRegisterActivity.NEXT_STEP.valueOf(getIntent().getStringExtra(INTENT_ARG_NEXT_STEP));
        flowContext = getIntent().getParcelableExtra("flowContext");
        userToken = getIntent().getStringExtra(INTENT_ARG_USER_TOKEN);
        customerId = getIntent().getStringExtra(INTENT_ARG_CUSTOMERID);
        checkInUser = getIntent().getParcelableExtra(INTENT_ARG_CHECKED_IN_USER);

        // Every step except CHECKED_IN is locked to portrait.
        if (nextStep != NEXT_STEP.CHECKED_IN) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Uses the app-wide language code when one is set, otherwise the store's language, and
        // that language picks the locale for month abbreviations in sdf.
        String language = SnappySingleton.getLanguageCode();
        if (language == null) {
            language = store.getLanguage();
        }
        sdf = new SimpleDateFormat("MMM/dd/yyyy", Utils.getLocaleFromString(language));

        setContentView(R.layout.activity_membership_register);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        TextView title = (TextView) findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        telephone = (EditText) findViewById(R.id.membership_mobile);
        telephone.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        // Phone formatting uses the country of the store's locale rather than the language chosen
        // above.
        Locale locale = Utils.getLocaleFromString(store.getLocale());

        //show the phone number only when the flow has one
        if (flowContext.telephone == null) {
            telephone.setVisibility(View.GONE);
            //also hide the tiny phone icon
            AppCompatImageView phoneIcon = (AppCompatImageView) findViewById(R.id.phone_icon);
            phoneIcon.setColorFilter(getResources().getColor(R.color.rewards_tertiary_label_color));
            phoneIcon.setVisibility(View.GONE);
        } else {
            telephone.setText(PhoneNumberUtils.formatNumber(flowContext.telephone, locale.getCountry()));
        }

        Button register = findViewById(R.id.membership_register);
        register.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        // Starts balanced at zero, so the Skip label set below stays until some edit leaves a
        // field non-blank.
        canSkip = 0;
        // Shared by every text input. Example for one empty optional field: typing "a" sees blank
        // text before the edit, so canSkip goes 0 to 1 and the label becomes Register. Deleting it
        // sees blank text after the edit, so canSkip goes 1 to 0 and the label returns to Skip.
        // Typing a single space both increments and decrements, which leaves the label unchanged.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (notMandatory) {
                    if (s.toString().trim().length() == 0) {
                        if (canSkip++ == 0) {
                            register.setText(R.string.register);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both callbacks test the trimmed text, so whitespace-only input counts as empty.
                if (notMandatory) {
                    if (s.toString().trim().length() == 0) {
                        if (--canSkip == 0) {
                            register.setText(R.string.skip);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        LinearLayout additionalAttributes = (LinearLayout) findViewById(R.id.membership_register_additional_attributes);

        // Starts true and is ANDed with each attribute's optional flag in the loop, so one
        // mandatory attribute makes it false.
        notMandatory = true;
        // REWARD and PUNCH_CARD use the rewards attribute list, while MEMBERSHIP and CHECKED_IN
        // use the membership list.
        List<MembershipRegistrationAttribute> propertyList = (nextStep == NEXT_STEP.PUNCH_CARD || nextStep == NEXT_STEP.REWARD) ?
                store.getRewardsRegistrationAttributes() : store.getMembershipRegistrationAttributes();

        for (MembershipRegistrationAttribute property : propertyList) {
            MembershipRegistrationAttribute.PropertyType propertyType = property.getPropertyType();
            notMandatory &= !property.isMandatory();
            View view = getLayoutInflater().inflate(R.layout.view_register_attribute, additionalAttributes, false);
            EditText editText = (EditText) view.findViewById(R.id.input_field);
            editText.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
            AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.icon);
            imageView.setColorFilter(getResources().getColor(R.color.rewards_tertiary_label_color));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editText.setHint(property.getName(SnappySingleton.getLanguageCode()));
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.rewards_medium_padding);

            editText.addTextChangedListener(watcher);

            final String code = property.code;
            // The icon is chosen by a case-insensitive substring match on the attribute code, and
            // "name" is checked first, so a code containing both "name" and "email" gets the
            // person icon.
            if (property.code.toLowerCase().contains("name")) {
                imageView.setImageResource(R.drawable.baseline_person_black_48);
            } else if (property.code.toLowerCase().contains("birthday")) {
                imageView.setImageResource(R.drawable.baseline_cake_black_48);
            } else if (property.code.toLowerCase().contains("email")) {
                imageView.setImageResource(R.drawable.baseline_email_black_48);
            } else {
                // Unmatched codes get an INVISIBLE icon, which still takes up layout space, unlike
                // GONE.
                imageView.setImageResource(R.drawable.baseline_cake_black_48);
                imageView.setVisibility(View.INVISIBLE);
            }
            // Each case adds the view to the layout and records an AttributePair. Text and integer
            // fields accept typing, date fields only open the picker, and option fields use a
            // spinner instead of the inflated row.
            switch (propertyType) {
                case text:
                    if (property.code.toLowerCase().contains("name")) {
                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    } else if (property.code.toLowerCase().contains("email")) {
                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    } else {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    editText.setMaxLines(1);
                    additionalAttributes.addView(view, params);
                    attributeViews.add(new AttributePair(editText, property));
                    break;
                case integer:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setMaxLines(1);
                    additionalAttributes.addView(view, params);
                    attributeViews.add(new AttributePair(editText, property));
                    break;
                // Both the focus and the click listeners open the picker, so one tap can fire
                // both; the datePickerShowing flag in showDatePickerDlg lets only the first one
                // through.
                case date:
                    editText.setOnFocusChangeListener(
                            (focusedView, hasFocus) -> {
                                if (hasFocus) {
                                    showDatePickerDlg(editText, code);
                                }
                            }
                    );
                    editText.setOnClickListener(clickedView -> {
                        showDatePickerDlg(editText, code);
                    });

                    // TYPE_NULL stops the soft keyboard, so the value can only be set by the
                    // picker result in onActivityResult.
                    editText.setInputType(InputType.TYPE_NULL);
                    additionalAttributes.addView(view, params);
                    attributeViews.add(new AttributePair(editText, property));
                    break;
                // The spinner is not connected to the text watcher, so a selection never switches
                // the Skip/Register label. Its selected item is read in validate.
                case option:
                    MaterialSpinner spinnerView = new MaterialSpinner(this);
                    spinnerView.setHintColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));
                    spinnerView.setHint(property.getName(SnappySingleton.getLanguageCode()));
                    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.view_membership_attribute_option, property.getOptions());
                    spinnerView.setAdapter(adapter);
                    additionalAttributes.addView(spinnerView, params);
                    attributeViews.add(new AttributePair(spinnerView, property));
                    break;
            }
        }

        // When every attribute is optional, including when there are none, the button starts as
        // Skip. onRegister is still called and sends whatever values are present.
        if (notMandatory) {
            register.setText(R.string.skip);
        }

        register.setOnClickListener(v -> onRegister());

        TextView termsConditions = (TextView) findViewById(R.id.terms_conditions);
        termsConditions.setPaintFlags(termsConditions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsConditions.setOnClickListener(v -> {
                    Intent webIntent = new Intent(MembershipRegisterActivity.this, RewardsLegalActivity.class);
                    webIntent.putExtra("webUrl", "https://rewards-app.example/termsofuse.html");
                    startActivity(webIntent);
                }
        );

        // Only the CHECKED_IN step creates the idle handler, and resetIdleTimer does nothing while
        // the handler is null, so the other steps have no timeout.
        if (nextStep == NEXT_STEP.CHECKED_IN) {
            initIdleHandler();
        }
    }

    /**
     * Opens SelectDateActivity seeded with the field's current date, and passes the attribute code
     * through so onActivityResult knows which field to fill.
     */
    private void showDatePickerDlg(EditText editText, String code) {
        // The flag is cleared in onActivityResult when the date request returns, so a second
        // launch is blocked until then.
        if (datePickerShowing) {
            return;
        }
        datePickerShowing = true;
        String value = editText.getText().toString();
        Calendar c = Calendar.getInstance();
        try {
            // The field text must match sdf. An empty or foreign value throws ParseException, and
            // the picker then opens on 1 January 1995 (Calendar months are zero-based, so 0 is
            // January).
            c.setTime(sdf.parse(value));
        } catch (ParseException e) {
            //fall back to a default date
            c.set(Calendar.YEAR, 1995);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DATE, 1);
        }
        Intent intent = new Intent(MembershipRegisterActivity.this, SelectDateActivity.class);
        intent.putExtra("year", c.get(Calendar.YEAR));
        intent.putExtra("month", c.get(Calendar.MONTH));
        intent.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("code", code);
        startActivityForResult(intent, SELECT_DATE_REQUEST);
    }

    /**
     * Does nothing when validate returns null. Otherwise it shows loading and picks the server
     * call by step, and that loading indicator is hidden on null or error results or by the later
     * calls.
     */
    private void onRegister() {

        Map<String, String> memberAttributes = validate();
        if (memberAttributes == null) {
            return;
        }
        showLoading();

        // REWARD, PUNCH_CARD and CHECKED_IN use the rewards registration keyed by customerId; only
        // MEMBERSHIP uses the membership call below.
        if (nextStep == NEXT_STEP.REWARD || nextStep == NEXT_STEP.PUNCH_CARD || nextStep == NEXT_STEP.CHECKED_IN) {
            RewardsRegistrationRequest request = new RewardsRegistrationRequest(customerId, memberAttributes);
            // Only a check-in registration asks the server to earn points at the same time and
            // marks the request as a check-in.
            request.earnPoints = (nextStep == NEXT_STEP.CHECKED_IN);
            request.forCheckIn = (nextStep == NEXT_STEP.CHECKED_IN);

            SnappyRewardsRESTService.rewardsRegister(this, request, userToken, new SnappyRequestCallback<CustomerStoreRewards>() {
                @Override
                public void onSuccess(CustomerStoreRewards object, Header[] headers, int status) {

                    if (object == null) {
                        hideLoading();
                        Toast.makeText(MembershipRegisterActivity.this, R.string.error_rewards_registration, Toast.LENGTH_LONG).show();
                    } else {

                        if (nextStep == NEXT_STEP.REWARD) {
                            onRewardsNext(object, userToken);
                        } else if (nextStep == NEXT_STEP.CHECKED_IN) {
                            // Reads the field through the outer instance, because this local name
                            // hides it inside the callback.
                            RewardsCheckinResponse checkInUser = MembershipRegisterActivity.this.checkInUser;
                            if (checkInUser == null) {
                                /*
                                This should never happen
                                 */
                                UIUtils.showTapToDismissSnackbar(MembershipRegisterActivity.this, rootView, "Critical Error", R.color.snack_bar_failure_color);
                            } else {
                                // Only the exact key "NAME" is copied into the check-in record;
                                // the points always come from the registration response.
                                if (request.guestAttributes.containsKey("NAME")) {
                                    checkInUser.name = request.guestAttributes.get("NAME");
                                }
                                checkInUser.points = object.points;
                                Intent intent = CustomerCheckedInActivity.getCreateIntent(MembershipRegisterActivity.this, checkInUser);
                                startActivity(intent);
                                MembershipRegisterActivity.this.finish();
                            }
                        } else {
                            //otherwise, punch card next step
                            onPunchCardNext(object, userToken);
                        }
                    }
                }

                @Override
                public void onError(ErrorREST error) {
                    hideLoading();
                    Toast.makeText(MembershipRegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Membership registration sends only the attribute map and the user token, without the
            // customer id.
            MembershipRegistrationRequest request = new MembershipRegistrationRequest();
            request.memberAttributes = memberAttributes;
            SnappyRewardsRESTService.membershipRegister(this, userToken, request, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld object, Header[] headers, int status) {
                    hideLoading();
                    if (object == null) {
                        Toast.makeText(MembershipRegisterActivity.this, R.string.error_rewards_registration, Toast.LENGTH_LONG).show();
                        return;
                    }
                    onMembershipNext(object);
                }

                @Override
                public void onError(ErrorREST error) {
                    hideLoading();
                    Toast.makeText(MembershipRegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns a code-to-value map, or null if any mandatory field is empty. Every invalid field
     * gets an error and a focus request in the same pass, so the user sees all problems at once.
     */
    private Map<String, String> validate() {
        boolean isValid = true;
        Map<String, String> memberAttributes = new HashMap<>();
        for (AttributePair pair : attributeViews) {
            String val = null;
            if (pair.view instanceof EditText ) {
                val = ((EditText) pair.view).getText().toString().trim();
                // Date fields are converted from sdf text to ISO form. For example, "Jan/05/1990"
                // in an English locale parses and becomes "1990-01-05" via Joda
                // LocalDate.toString.
                if (pair.attribute.getPropertyType() == MembershipRegistrationAttribute.PropertyType.date) {
                    //need to transform to yyyy-MM-dd if not null
                    try {
                        Date date = sdf.parse(val);
                        LocalDate localDate = new LocalDate(date);
                        val  = localDate.toString();
                    } catch (ParseException e) {
                        //an unparseable date is treated as empty
                        val = null;
                    }
                }
                // Text inputs are always put in the map, even when empty or null, while spinners
                // below are added only when something is selected.
                memberAttributes.put(pair.attribute.code, val);
                if (TextUtils.isEmpty(val) && pair.attribute.isMandatory()) {
                    pair.view.requestFocus();
                    ((EditText) pair.view).setError(getString(R.string.error_cannot_be_empty, pair.attribute.getName(SnappySingleton.getLanguageCode())));
                    isValid = false;
                }
            } else if (pair.view instanceof MaterialSpinner) {
                MaterialSpinner spinner = (MaterialSpinner) pair.view;
                val = null;
                // Only an item of type Code counts as a selection; anything else leaves the
                // attribute out of the map.
                if (spinner.getSelectedItem() instanceof MembershipRegistrationAttribute.Code) {
                    MembershipRegistrationAttribute.Code codeObj = (MembershipRegistrationAttribute.Code) spinner.getSelectedItem();
                    val = codeObj.code;
                    memberAttributes.put(pair.attribute.code, val);
                } else if (pair.attribute.isMandatory()) {
                    spinner.setError(getString(R.string.error_selection_required, pair.attribute.getName(SnappySingleton.getLanguageCode())));
                    spinner.requestFocus();
                    isValid = false;
                }
            }
        }

        if (!isValid) {
            return null;
        }
        return memberAttributes;
    }

    /**
     * Ends the flow only when it is registration-only and the server reports the user as a member;
     * any other result goes on to the deposit flow with the flow's own auth token.
     */
    private void onMembershipNext(RewardsUser rewardsUser) {
        //a registration-only flow ends here once the user is a member
        if (flowContext.isMembershipRegistrationOnly && rewardsUser.getMemberStatus() == RewardsUser.MemberStatus.YES) {
            onExitToMain(getString(R.string.membership_registration_successful), false);
        } else {
            //start the deposit flow
            RewardsFlowUtil.startMembershipDepositActivity(this, flowContext, rewardsUser, flowContext.userAuthToken);
        }
    }

    /**
     * Earns the flow's punch-card amounts for the given token, then opens the gain-end screen in
     * punch-card mode for the customer id that the server returned.
     */
    private void onPunchCardNext(CustomerStoreRewards rewards, String userToken) {
        SnappyRewardsRESTService.earnPunchCard(this, flowContext.getPunchCardAmounts(), userToken, null, null, new SnappyRequestCallback<EarnPunchCardResponse>() {
            @Override
            public void onSuccess(EarnPunchCardResponse cardResponse, Header[] headers, int status) {
                // Both callbacks skip all handling, including hiding the loading indicator, while
                // isInitialized is false.
                if (!isInitialized) return;
                hideLoading();
                if (cardResponse == null) {
                    Toast.makeText(MembershipRegisterActivity.this, R.string.error_earn_punch_card, Toast.LENGTH_LONG).show();
                    return;
                }

                //lets start the punchcard flow now
                RewardsFlowUtil.startRewardsGainEndActivity(MembershipRegisterActivity.this,
                        cardResponse.customerId,
                        null,
                        null,
                        RewardsGainEndActivity.TYPE.PUNCH_CARD,
                        flowContext);
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) return;
                hideLoading();
                Toast.makeText(MembershipRegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Earns rewards on the flow's bill amount, order type, category and reward type, and passes
     * whether payment was made with membership.
     */
    private void onRewardsNext(CustomerStoreRewards rewards, String userToken) {
        //lets start the rewards flow
        SnappyRewardsRESTService.earnRewardWithAuthToken(this,
                userToken,
                flowContext.totalBillAmount,
                flowContext.orderType,
                flowContext.category,
                flowContext.rewardType,
                flowContext.paidWithMembership(),
                new SnappyRequestCallback<RewardsTransaction>() {
                    @Override
                    public void onSuccess(RewardsTransaction transaction, Header[] headers, int status) {
                        if (transaction != null) {
                            // The gain-end screen takes a list, so the single returned transaction
                            // is wrapped in one.
                            ArrayList<RewardsTransaction> rewardsTransactions = new ArrayList<>();
                            rewardsTransactions.add(transaction);
                            RewardsFlowUtil.startRewardsGainEndActivity(MembershipRegisterActivity.this,
                                    transaction.customerId,
                                    rewardsTransactions,
                                    null,
                                    RewardsGainEndActivity.TYPE.REWARDS,
                                    flowContext);
                        } else {
                            hideLoading();
                            Toast.makeText(MembershipRegisterActivity.this, R.string.error_get_rewards_transaction, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        hideLoading();
                        Toast.makeText(MembershipRegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Links a shown input, either an EditText or a MaterialSpinner, to the attribute it collects.
     * validate and onActivityResult branch on the view's type.
     */
    private static class AttributePair {
        View view;
        MembershipRegistrationAttribute attribute;

        private AttributePair(View view, MembershipRegistrationAttribute attribute) {
            this.view = view;
            this.attribute = attribute;
        }
    }

    //workaround against double clicking
    private boolean datePickerShowing = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A date result resets the picker guard even when cancelled, and fills in every text field
        // whose attribute code matches the returned code.
        if (requestCode == SELECT_DATE_REQUEST) {
            datePickerShowing = false;
            if (resultCode == RESULT_OK && data != null) {
                String code = data.getStringExtra("code");
                int year = data.getIntExtra("year", 1980);
                int month = data.getIntExtra("month", 1);
                int day = data.getIntExtra("day", 1);
                //iterate over the attributeviews and update the specified one
                for (AttributePair pair : attributeViews) {
                    // The returned month is used as a Calendar month, which is zero-based, as
                    // SelectDateActivity was given. For example, year 1995, month 0, day 1 is
                    // shown as "Jan/01/1995" in an English locale.
                    if (pair.attribute.code.equals(code) && pair.view instanceof TextView) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DATE, day);
                        ((TextView) pair.view).setText(sdf.format(c.getTime()));
                    }
                }
            }
            // Date results return here without passing to the base class.
            return;
        } else if (requestCode == COUNT_DOWN_REQUEST) {
            initIdleHandler();
            if (resultCode != RESULT_CANCELED) {
                onExitToMain();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    User idle detection
     */
    Handler idleHandler;
    /**
     * Reused between resets, and set to null by clearTimer, so a new one is created on the next
     * reset.
     */
    Runnable idleRunnable;

    /**
     * Removes pending idle callbacks so the countdown cannot start after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearTimer();
    }

    /**
     * Every touch or key event pushes the idle deadline back to 20 seconds from now.
     */
    @Override
    public void onUserInteraction() {
        resetIdleTimer();
    }

    /**
     * In Customer operation mode, leaving restarts at customer check-in instead of the base
     * class's exit.
     */
    @Override
    protected void onExitToMain() {
        if(RewardsUtil.getOperationMode(this)==RewardsUtil.OPERATION_MODE.Customer){
            RewardsFlowUtil.restartFromCustomerCheckin(this);
        }else{
            super.onExitToMain();
        }
    }

    /**
     * Creates the handler that resetIdleTimer needs, and is called again after a countdown returns
     * because startCountDownActivity cleared it.
     */
    private void initIdleHandler() {
        idleHandler = new Handler();
        resetIdleTimer();
    }

    /**
     * Removes any pending run before posting again, so at most one idle callback is queued at a
     * time.
     */
    private void resetIdleTimer() {
        if (idleHandler == null) return;
        if (idleRunnable != null) {
            idleHandler.removeCallbacksAndMessages(null);
        } else {
            idleRunnable = createNewRunnable();
        }
        idleHandler.postDelayed(idleRunnable, 20 * 1000L); //20 second idle detect
    }

    private Runnable createNewRunnable() {
        return () -> startCountDownActivity();
    }

    /**
     * Clears the timer right after launching, so no second countdown is queued while this one is
     * showing.
     */
    private void startCountDownActivity() {
        Intent intent = new Intent(this, CountDownActivity.class);
        startActivityForResult(intent, COUNT_DOWN_REQUEST);
        clearTimer();
    }

    /**
     * Drops both the handler and the runnable, so resetIdleTimer stays inactive until
     * initIdleHandler runs again.
     */
    public void clearTimer() {
        if (idleHandler != null) {
            idleHandler.removeCallbacksAndMessages(null);
        }
        idleRunnable = null;
        idleHandler = null;
    }
}
