/*
 * Builds a debug screen that shows build and environment details and lets a tester change stored
 * debug settings or open other debug screens. onViewCreated wires each widget: switches and text
 * fields write straight to Prefs, most buttons dispatch a Route, and the environment spinner hands
 * the chosen key to DebugUtil.setDebugOverride. The date and time pickers are separate dialog
 * fragments that merge the picked values into the stored debug date-time and then call back
 * through a Handler, so refreshDateLabels updates the two buttons. onCreate and onDestroy mark the
 * debug screen as active in DebugService for the fragment's lifetime.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviren.mobile.sdk.a.d.h.AppHelpers;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.DateUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.service.LocationService;
import com.veldevan.shop.service.SelectedStoreService;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DebugFragment extends BaseFragment {

    private final String TAG10 = DebugFragment.class.getSimpleName();

    private Button slugButton;
    private Button tileRoutesButton;
    private Button dateButton;
    private Button timeButton;
    private Button storyButton;
    private Spinner statusSpinner;
    /**
     * Spinner position of the environment in effect, set only when selectCurrentStatus finds the
     * current key; onItemSelected compares against it so that re-selecting that position,
     * including the selection selectCurrentStatus sets, does not switch the environment again.
     */
    private int selectedStatusIndex;
    private ArrayAdapter<CharSequence> statusAdapter;
    private View backgroundView;
    private Button klarnaTokenButton;
    private View configButton;

    /**
     * Static class holding an explicit fragment reference; the pickers call dispatchMessage, which
     * runs handleMessage at once on the calling thread instead of queueing the message, so the
     * labels refresh before the picker callback returns.
     */
    private static class DateTimeDialogDismissHandler extends Handler {
        final DebugFragment fragment;

        DateTimeDialogDismissHandler (DebugFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            fragment.refreshDateLabels();
        }
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Set before the dialog is shown, as showDatePicker does. It is null when the system
         * re-creates the dialog, and onDateSet then skips the label refresh.
         */
        Handler dismissHandler;

        @NonNull
        @Override
        public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // The dialog opens on today's date, not on the stored debug date.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(@NonNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the day is replaced: an existing stored value keeps its time of day; with
            // nothing stored the time becomes 12:00, while seconds and milliseconds come from the
            // current clock. monthOfYear is zero-based, like Calendar.MONTH, so it is set
            // unchanged.
            Calendar calendar = Calendar.getInstance();
            Date dateTime = Prefs.getInstance().getDebugDateTime();
            if (dateTime != null) {
                calendar.setTime(dateTime);
            }
            else {
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
            }
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Prefs.getInstance().setDebugDateTime(calendar.getTime());
            if (dismissHandler != null) {
                dismissHandler.dispatchMessage(new Message());
            }
        }
    }

    /**
     * hh:mm
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Set before the dialog is shown, as showTimePicker does. It is null when the system
         * re-creates the dialog, and onTimeSet then skips the label refresh.
         */
        Handler dismissHandler;

        @NonNull
        @Override
        public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The dialog opens on the current hour and minute and uses 24-hour display when the
            // device setting asks for it.
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(@NonNull TimePicker timePicker, int hourOfDay, int minute) {
            // Only hour and minute are replaced: an existing stored value keeps its date and
            // seconds; with nothing stored the result is today at the picked time.
            Calendar calendar = Calendar.getInstance();
            Date dateTime = Prefs.getInstance().getDebugDateTime();
            if (dateTime != null) {
                calendar.setTime(dateTime);
            }
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            Prefs.getInstance().setDebugDateTime(calendar.getTime());
            if (dismissHandler != null) {
                dismissHandler.dispatchMessage(new Message());
            }
        }
    }

    private void showDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        ((DatePickerFragment)newFragment).dismissHandler = new DateTimeDialogDismissHandler(this);
        Activity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager != null) {
                newFragment.show(fragmentManager, "datePicker");
            }
        }
    }

    private void showTimePicker() {
        DialogFragment newFragment = new TimePickerFragment();
        ((TimePickerFragment)newFragment).dismissHandler = new DateTimeDialogDismissHandler(this);
        Activity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager != null) {
                newFragment.show(fragmentManager, "timePicker");
            }
        }
    }

    /**
     * Positions in the environments spinner index STATUS_COLOUR_AR directly; an index outside the
     * array leaves the background as it was.
     */
    private void updateStatusColor(int index) {
        if (index < Config.STATUS_COLOUR_AR.length && index >= 0) {
            backgroundView.setBackgroundColor(getResources().getColor(Config.STATUS_COLOUR_AR[index], null));
        }
    }

    /**
     * Matches the configured key against each spinner item's text; on no match the spinner falls
     * back to position 0 while selectedStatusIndex and the background colour keep their earlier
     * values.
     */
    private void selectCurrentStatus() {

        String currentStatus = Config.getInstance().getDefaultedConfigurationKey();
        int index = 0;
        for (int i = 0; i < statusAdapter.getCount(); ++i) {
            Object countryKey = statusAdapter.getItem(i);
            //noinspection UnnecessaryLocalVariable
            String key = countryKey.toString();
            if (key.equals(currentStatus)) {
                index = i;
                selectedStatusIndex = index;
                updateStatusColor(index);
                break;
            }
        }
        statusSpinner.setSelection(index);
    }

    private void refreshDateLabels() {
        Date date = Prefs.getInstance().getDebugDateTime();
        // A null stored value shows the prompt strings; otherwise the default locale's date and
        // time formats are used, so the same value can read differently on another device.
        dateButton.setText(date == null? getString(R.string.select_date) : SimpleDateFormat.getDateInstance().format(date));
        timeButton.setText(date == null? getString(R.string.select_time) : SimpleDateFormat.getTimeInstance().format(date));
    }

    private void refreshProfileRecordLabel() {
        // getView must be non-null here, so this runs only once the view exists; the record is
        // formatted in the device's default time zone.
        Button button = getView().findViewById(R.id.reset_accepted_terms_of_use);
        Date currentProfileDate = new ProfileInfo(/* context */ null).singleton().getAcceptedTermsOfUseDate();
        String resetTexts = getString(R.string.reset_and_show_terms_of_use);
        String term = currentProfileDate == null ? resetTexts + "\n Current record: null" : resetTexts + "\n Current record: "
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(currentProfileDate);
        button.setText(term);
    }

    private void refreshTermsLabel() {
        // Reads the terms date from Config, so a config override written by the date chooser below
        // shows up here only if Config reflects that override.
        Button button = getView().findViewById(R.id.reset_accepted_terms_of_use_date);
        Date lastUpdateDate = Config.getInstance().getLastUpdatedTermsOfUse();
        String textToSee = getString(R.string.last_updated_terms_of_use_date);
        String term = lastUpdateDate == null ? textToSee + ": null" : textToSee + ": "
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(lastUpdateDate);
        button.setText(term);
    }

    public void clearProfileRecord(@NonNull View view) {
        ProfileInfo profileInfo = new ProfileInfo(/* context */ null);
        // The reset stores the epoch instead of null, so afterwards the label shows a formatted
        // epoch time rather than "null".
        profileInfo.singleton().updateAcceptedTermsOfUseDate(new Date(0L), /* userInfoChangePayload */ null);
        refreshProfileRecordLabel();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the reset in onDestroy; the flag stays set from creation to destruction, not
        // just while visible.
        DebugService.INSTANCE.setDebugScreenActive(true);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugService.INSTANCE.setDebugScreenActive(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        showMessageResource(R.string.title_debug);
    }

    @Override
    @NonNull
    public String getPageName() {
        return TAG10;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.app_config)).setText(String.format(getString(R.string.single_data_pair), getString(R.string.app_config), Controller.getInstance().getString(R.string.environment_title)));
        // The background colour of this view marks the selected environment through
        // updateStatusColor.
        backgroundView = view.findViewById(R.id.background_view);
        TextView demoEnvironmentView = (TextView) view.findViewById(R.id.demo_environment);
        Button styleGuideButton = (Button) view.findViewById(R.id.style_guide_button);
        storyButton = (Button) view.findViewById(R.id.story_button);
        storyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route clears the story before dispatch, so the story screen starts without
                // earlier story state.
                Route route = new Route("/story", new CallingContext((BaseActivity) getActivity()));
                route.clearStory(/* options */ null);
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        tileRoutesButton = (Button) view.findViewById(R.id.tile_routes_button);
        tileRoutesButton.setOnClickListener(v -> {
            Route route = new Route("/debug_tile_routes_check", new CallingContext((BaseActivity) getActivity()));
            RouterService.getInstance().dispatchRoute(route);
        });

        slugButton = (Button) view.findViewById(R.id.slug_button);
        slugButton.setOnClickListener(v -> {
            // The slug chooser lists TestTileViewFragment's slugs; "shop_home" opens its own
            // route, and any other slug opens the tiles list with that slug set on the route.
            String[] list = TestTileViewFragment.getSlugList().toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Choose slug");
            builder.setItems(list, (DialogInterface.OnClickListener) (dialog, which) -> {
                Route route;
                if (list[which].equals("shop_home")) {
                    route = new Route("/internal_shop_home_v2", new CallingContext((BaseActivity) getActivity()));
                }
                else {
                    route = new Route("/debug_tiles_list", new CallingContext((BaseActivity) getActivity()));
                    route.setSlug(list[which]);
                }
                RouterService.getInstance().dispatchRoute(route);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        configButton = view.findViewById(R.id.config_button);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Route route = new Route("/debug_config_settings", new CallingContext((BaseActivity) getActivity()));
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        TextView buildVersion = (TextView) view.findViewById(R.id.build_version);
        demoEnvironmentView.setText(String.format(getString(R.string.single_data_pair), getString(R.string.demo_environment), Controller.getInstance().getString(R.string.demo_store_environment_title)));
        ((TextView)view.findViewById(R.id.device_language)).setText(Locale.getDefault().getDisplayLanguage());
        String subscriberKey = null;
        // The subscriber key is read only when a profile exists; otherwise the text "null" is
        // shown.
        if (new ProfileInfo(/* context */ null).exists()) {
            subscriberKey = new ProfileInfo(/* context */ null).singleton().getSubscriberKey();
        }
        ((TextView) view.findViewById(R.id.subscriber_key)).setText(subscriberKey == null? "null" : subscriberKey);
        Switch debugModeSwitch = view.findViewById(R.id.switch_debug_mode);
        debugModeSwitch.setChecked(Prefs.getInstance().isDebugModeEnabled());
        debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setDebugModeEnabled(isChecked);
            }
        });
        // Fixed text, not read from build information, so it has to be edited by hand for a new
        // build.
        buildVersion.setText("3.2.25.596");
        statusSpinner = (Spinner) view.findViewById(R.id.status_spinner);
        statusAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.environments, android.R.layout.simple_spinner_item);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        // This first call runs before the listener is attached; the later call near the end of
        // onViewCreated runs with the listener in place, where the selectedStatusIndex check keeps
        // it from switching the environment.
        selectCurrentStatus();
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(@Nullable AdapterView<?> parent, @NonNull View view, int position, long id) {
                if (selectedStatusIndex == position)
                    return;
                // The spinner item text is the configuration key, the same string
                // selectCurrentStatus compares against.
                String configurationKey = statusAdapter.getItem(position).toString();
                // Debug mode is switched on and a progress dialog shown before the override runs;
                // the colour below updates at once, before the posted override is carried out.
                Prefs.getInstance().setDebugModeEnabled(true);
                showProgressDialog(0, false);
                // Switch the configuration once the current event has been handled.
                new Handler(Looper.getMainLooper()).post(() -> DebugUtil.setDebugOverride(configurationKey));
                updateStatusColor(position);
            }

            @Override
            public void onNothingSelected(@NonNull AdapterView<?> parent) {
            }
        });

        styleGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other routes here, this one is dispatched with no calling context.
                Route route = new Route("/debug_style_guide", /* callingContext */ null);
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        Switch overrideDatabaseServiceConfig = view.findViewById(R.id.override_database_service_config);
        overrideDatabaseServiceConfig.setChecked(Prefs.getInstance().isDebugOverrideDatabaseServiceConfig());
        overrideDatabaseServiceConfig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setDebugOverrideDatabaseServiceConfig(isChecked);
            }
        });

        Button resetTermsOfUse = (Button) view.findViewById(R.id.reset_accepted_terms_of_use);
        refreshProfileRecordLabel();
        resetTermsOfUse.setOnClickListener(this::clearProfileRecord);

        Button resetTermsOfUseDate = (Button) view.findViewById(R.id.reset_accepted_terms_of_use_date);
        refreshTermsLabel();
        resetTermsOfUseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Choose date");
                String[] list = { "null", "Past", "Now", "Future"};
                // "null" stores a null override; "Past" is the epoch, "Now" the current instant
                // and "Future" now plus 3650 days, each formatted as UTC text by DateUtil before
                // being stored as the terms-of-use config override.
                builder.setItems(list, (dialogInterface, selected) -> {
                    String date = null;
                    switch (list[selected]) {
                        case "null":
                            break;
                        case "Past":
                            date = DateUtil.formatUtc(new Date(0L));
                            break;
                        case "Now":
                            date = DateUtil.formatUtc(new Date());
                            break;
                        case "Future":
                            date = DateUtil.formatUtc(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3650)));
                            break;
                    }

                    Prefs.getInstance().setConfigOverride(Config.Key.LAST_UPDATED_TERMS_OF_USE.getKeyString(), date);
                    refreshTermsLabel();
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        Button networkCallsButton = (Button)  view.findViewById(R.id.button_network_calls);
        networkCallsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Network calls, deep links and storage routes use the fragment itself as calling
                // context, while the story, tile and config routes use the activity.
                Route route = new Route("/debug_network_calls", new CallingContext(DebugFragment.this));
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        Button deepLinksButton = (Button) view.findViewById(R.id.button_deep_link);
        deepLinksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Route route = new Route("/debug_deep_links", new CallingContext(DebugFragment.this));
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        Button storageButton = (Button) view.findViewById(R.id.button_storage);
        // The button text lists the app, region and store database paths taken from the shared
        // model when the view is built.
        storageButton.setText(getString(R.string.title_storage) + ": " + "App DB: " + Model.getSharedInstance().getAppDbPath() + " Region DB: " + Model.getSharedInstance().getRegionDbPath() + " Store DB: " + Model.getSharedInstance().getStoreDbPath());
        storageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Route route = new Route("/debug_storage", new CallingContext(DebugFragment.this));
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        Button resetButton = (Button) view.findViewById(R.id.reset_store_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the selected store and the guest's stored store id.
                SelectedStoreService.getInstance().setSelectedStore(null);
                Prefs.getInstance().setGuestSelectedStoreUid(null);
                LocationService.getInstance();
            }
        });

        Button debugShopHomeExperiencesButton = (Button)  view.findViewById(R.id.button_shop_home_experiences);
        debugShopHomeExperiencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Route route = new Route("/debug_shop_home_experiences", new CallingContext(DebugFragment.this));
                // This route goes through Controller.handleRoute rather than RouterService.
                Controller.getInstance().handleRoute(route);
            }
        });

        Switch allowInvalidTlsSwitch = view.findViewById(R.id.switch_allow_invalid_tls);
        // Each switch starts from its stored preference and writes every change straight back, so
        // the setting survives leaving this screen.
        allowInvalidTlsSwitch.setChecked(Prefs.getInstance().isDebugAllowInvalidTls());
        allowInvalidTlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setDebugAllowInvalidTls(isChecked);
            }
        });

        dateButton = view.findViewById(R.id.date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                showDatePicker();
            }
        });

        timeButton = view.findViewById(R.id.time_button);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                showTimePicker();
            }
        });

        Button resetDateTime = (Button) view.findViewById(R.id.reset_date_time);
        resetDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Clearing the stored value makes both labels show their prompts again and the
                // next picker fall back to its defaults.
                Prefs.getInstance().setDebugDateTime(null);
                refreshDateLabels();
            }
        });

        EditText latitudeText = view.findViewById(R.id.latitude);
        // Text is stored on every edit; an empty field is stored as null rather than an empty
        // string.
        latitudeText.setText(Prefs.getInstance().getDebugLatitude());
        latitudeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable editable) {
                Editable text = editable;
                Prefs.getInstance().setDebugLatitude(text.length() == 0? null : text.toString());
            }
        });

        EditText longitudeText = view.findViewById(R.id.longitude);
        // Same handling as latitude: each edit is stored at once, and an empty field becomes null.
        longitudeText.setText(Prefs.getInstance().getDebugLongitude());
        longitudeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable editable) {
                Editable text = editable;
                Prefs.getInstance().setDebugLongitude(text.length() == 0? null : text.toString());
            }
        });

        TextView buildVariant = (TextView)view.findViewById(R.id.build_variant);
        // The variant label always shows the release string.
        buildVariant.setText(String.format(getString(R.string.single_data_pair), getString(R.string.build_variant), getString(R.string.release)));

        Button crashButton = view.findViewById(R.id.crash_button);
        crashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Shows an error dialog with a test AppError; nothing is thrown.
                AppError error = new AppError("Test Error", "unknown", "Internal info goes here");
                AlertController.getInstance().showErrorDialog(getActivity(), error, "Test Error Title");
            }
        });

        Button crashButton2 = view.findViewById(R.id.crash_button_2);
        crashButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Throws only when DebugService does not suppress crashes; the exception is not
                // caught here and leaves the click handler on the main thread.
                boolean TEST = DebugService.INSTANCE.isCrashSuppressed();
                if (!TEST) {
                    throw new RuntimeException();
                }
            }
        });

        selectCurrentStatus();
        // Fills the date and time buttons from the stored debug value, after both buttons have
        // been assigned above.
        refreshDateLabels();

        klarnaTokenButton = (Button) view.findViewById(R.id.klarna_token_Button);
        klarnaTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This route opens through AppHelpers.openRoute with no options, rather than
                // through RouterService.
                AppHelpers.openRoute("/debug_klarna_token", new CallingContext(DebugFragment.this), /* options */ null);
            }
        });

    }
}
