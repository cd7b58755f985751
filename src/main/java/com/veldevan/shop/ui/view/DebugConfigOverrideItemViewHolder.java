/*
 * Binds one Config getter, found by reflection, to a debug list row that shows its name, its value
 * source and an editor for its current value. bind picks the editor from the lowercased return
 * type name: a switch for boolean, a text field for strings, numbers and Currency, and no editor
 * for anything else. Edits are stored as string overrides in Prefs under the key that
 * Config.Key.fromMethod gives for the getter, right after the DebugConfigUpdateListener is told
 * which method changed.
 */
package com.veldevan.shop.ui.view;

import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.util.DebugConfigUpdateListener;
import com.veldevan.shop.R;

import java.lang.reflect.Method;

public class DebugConfigOverrideItemViewHolder extends RecyclerView.ViewHolder {
    private Config config;
    private DebugConfigUpdateListener listener;

    private TextView sourceText;
    private TextView nameText;
    private LuluEditText valueEditText;
    private Switch boolSwitch;
    private AppCompatButton editButton;
    private View container;



    public DebugConfigOverrideItemViewHolder(@NonNull View itemView) {
        super(itemView);

        // Every getter is invoked on this Config singleton.
        config = Config.getInstance();
        sourceText = itemView.findViewById(2131363052);
        nameText = itemView.findViewById(R.id.title);
        valueEditText = itemView.findViewById(2131362327);
        editButton = itemView.findViewById(2131363235);
        boolSwitch = itemView.findViewById(2131363144);
        container = itemView.findViewById(2131363277);
    }

    public void bind(@NonNull DebugConfigUpdateListener listener, @NonNull Method method) {
        this.listener = listener;
        try {
            String methodName = method.getName();
            // Lowercasing folds the type names. "java.lang.String" becomes "java.lang.string" and
            // primitive "boolean" stays "boolean", but a boxed java.lang.Boolean becomes
            // "java.lang.boolean" and ends up in the default case.
            final String returnTypeClassName = method.getReturnType().getName().toLowerCase();
            nameText.setText(methodName);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String currentValue = null;
                    // A getter with no Config.Key cannot be overridden, so the click does nothing.
                    Config.Key c = Config.Key.fromMethod(method);
                    if (c != null) {
                        try {
                            Object objFromMethod = method.invoke(config);
                            if (objFromMethod != null) {
                                currentValue = objFromMethod.toString();
                            }
                            String valueToSave = valueEditText.getText().toString();
                            // The current value is read fresh at click time. A null current value
                            // never equals the typed text, so any input is saved, while unchanged
                            // text is not written.
                            if (!valueToSave.equals(currentValue)) {
                                // if string value is different from current value, save updated value
                                listener.onDebugConfigUpdate(method);
                                Prefs.getInstance().setConfigOverride(c.getKeyString(),valueToSave);
                            }
                        } catch (Throwable t) {
                            // If the reflective call or the save fails, the error is printed and
                            // the click has no further effect.
                            t.printStackTrace();
                        }
                    }
                }
            });

            // A previous bind of this recycled row may have hidden them, so the container and edit
            // button are made visible before the type branch.
            container.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            Config cfg =  Config.getInstance();
            // Shows the name of the source enum that Config.source reports for this getter.
            sourceText.setText(cfg.source(method).name());
            if (returnTypeClassName.equals("boolean")) {
                // Boolean getters are edited by the switch alone; the text field is hidden and
                // cleared.
                editButton.setVisibility(View.GONE);
                boolSwitch.setVisibility(View.VISIBLE);
                valueEditText.setVisibility(View.GONE);
                valueEditText.setText("");
                Boolean o = (Boolean) method.invoke(config);
                // Removing the old listener first stops setChecked below, and any listener left by
                // an earlier bind of this row, from saving an override.
                boolSwitch.setOnCheckedChangeListener(null);
                if (o == null) {
                    // A null Boolean hides the switch, so that row has no editor.
                    boolSwitch.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);

                } else {
                    // if config object is not null set boolean switch to that.
                    boolSwitch.setChecked("true".equals(o.toString()));
                }
                boolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // any time someone changes boolean value on switch save that as boolean value
                        Config.Key c = Config.Key.fromMethod(method);
                        if (c != null) {
                            listener.onDebugConfigUpdate(method);
                            // The new checked state is saved as "true" or "false".
                            Prefs.getInstance().setConfigOverride(c.getKeyString(),String.valueOf(b));
                        }
                    }
                });
            } else {
                boolean useEditText = true;
                int inputType = InputType.TYPE_CLASS_TEXT;// type string
                String newValue = null;
                switch (returnTypeClassName) {
                    case "java.lang.string":
                    case "string":
                        newValue = (String) method.invoke(config);
                        break;
                    case "double":
                        // The cast unboxes the getter result. A null Double, Float, Long, Integer
                        // or Currency therefore throws, and the outer catch logs it.
                        newValue = Double.toString((Double) method.invoke(config));
                        inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        break;
                    case "float":
                        newValue = Float.toString((Float) method.invoke(config));
                        inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        break;
                    case "long":
                        newValue = Long.toString((Long) method.invoke(config));
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        break;
                    case "com.veldevan.kernel.currency":
                        // Currency values are shown and edited as their count of minor units.
                        newValue = Long.toString(((Currency) method.invoke(config)).getMinorUnits());
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        break;
                    case "int":
                        newValue = Integer.toString((Integer) method.invoke(config));
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        break;
                    default:
                        // Any other return type gets no editor, and its row container is hidden.
                        useEditText = false;
                }
                if (!useEditText) {
                    container.setVisibility(View.GONE);
                } else {
                    container.setVisibility(View.VISIBLE);
                    valueEditText.setVisibility(View.VISIBLE);
                    valueEditText.setText(newValue);
                    // The input type is set on the inner EditText that getEditText returns.
                    valueEditText.getEditText().setInputType(inputType);
                    boolSwitch.setVisibility(View.GONE);
                }
            }
        }
        catch(Exception ex) {
            // Any reflection or cast failure during bind is logged with the exception's message.
            Logger.e("DebugConfigOverrideItemViewHolder", ex.getMessage(), ex);
        }
    }
}
