/*
 * Diagnostic screen with one row per AuthAction type, summarising the call result recorded for
 * that type. Network.collectCallResults is read once in onViewCreated; it maps each action type to
 * a map of method name to CallResult. Rows are inflated in enum order. A missing entry shows "not
 * called" in the failure colour. An error carrying debug info shows its UTC time in red and opens
 * a details dialog on tap. Any other result shows its message in the success colour.
 */
package com.veldevan.shop.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.DateUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.CallResult;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Network;

import java.util.Map;

public class NetworkCallsListFragment extends BaseFragment {

    private static final String TAG = NetworkCallsListFragment.class.getSimpleName();

    /**
     * Holds every enum constant, so the rows follow declaration order.
     */
    private AuthAction.AuthActionType[] actionTypes = AuthAction.AuthActionType.values();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_network_calls, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Collected once, so the list does not update while it is on screen.
        final Map<AuthAction.AuthActionType, Map<String, CallResult>> callResults = Network.getInstance().collectCallResults();
        final LinearLayout list = view.findViewById(R.id.calls_list);
        final LayoutInflater layoutFactory = LayoutInflater.from(view.getContext());

        for (AuthAction.AuthActionType action_type : actionTypes) {

            // inflate the next row
            final View row = layoutFactory.inflate(R.layout.merge_item_network_call, list, false);
            final TextView actionLabel = row.findViewById(R.id.action_label);
            final TextView methodSummary = row.findViewById(R.id.method_summary);
            actionLabel.setText(action_type.getActionName());
            // get the call results for this action
            final Map<String, CallResult> methodResults = callResults.get(action_type);
            if (methodResults == null) {
                final int textColor = getResources().getColor(R.color.lulu_auth_failure);
                methodSummary.setTextColor(textColor);
                methodSummary.setText(R.string.not_called);
            } else {
                // get the first method name
                String lastMethodName = null;
                // Takes only the first key in the map's iteration order. An empty inner map leaves
                // the name null, so that row keeps only its label.
                for (String methodName : methodResults.keySet()) {
                    lastMethodName = methodName;
                    break;
                }
                if (lastMethodName != null) {

                    // Shows the method name first; each branch below then overwrites the text.
                    methodSummary.setText(lastMethodName);
                    final CallResult method = methodResults.get(lastMethodName);

                    // A key mapped to null is shown the same way as an action with no entry.
                    if (method == null) {

                        final int textColor = getResources().getColor(R.color.lulu_auth_failure);
                        methodSummary.setTextColor(textColor);
                        methodSummary.setText(R.string.not_called);

                    } else if (method.error != null && method.error.getDebugInfo() != null) {

                        final int textColor = getResources().getColor(R.color.lulu_red);
                        methodSummary.setTextColor(textColor);
                        methodSummary.setText("Error on " + DateUtil.formatUtc(method.error.getDate()));

                        // Joins the localized message, the debug info and the formatted stack
                        // trace with blank lines between them. The text is built once and captured
                        // by the listeners.
                        final String info = method.error.getLocalizedMessage() + "\n\n" + method.error.getDebugInfo() +
                                            "\n\n" + Logger.formatCallStack(method.error.getStackTrace());
                        methodSummary.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull final View v) {

                                // The listener passed here copies the same text to the clipboard
                                // under the label "Error Details".
                                AlertController.getInstance().showDialog(getActivity(), info, "Error Details", "OK", "Copy To Clipboard",
                                                                         null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(@NonNull final DialogInterface dialog, final int choice) {

                                                // copy the error details to the system clipboard
                                                final ClipboardManager clipboard = (ClipboardManager) Controller.getInstance()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // getSystemService can return null, in which case
                                                // nothing is copied.
                                                if (clipboard != null) {
                                                    clipboard.setPrimaryClip(ClipData.newPlainText("Error Details", info));
                                                }
                                            }
                                        });
                            }
                        });

                    } else {
                        methodSummary.setTextColor(getResources().getColor(R.color.success));
                        methodSummary.setText(method.message);
                    }
                }
            }

            // Passing getChildCount as the index appends the row after all earlier rows.
            list.addView(row, list.getChildCount());
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }
}
