/*
 * Shows a discount code box that moves between code entry, an applied-code indicator and a status
 * message with a retry button, chosen by the int passed to setState. Child views are looked up in
 * onFinishInflate, so the layout must be inflated before setState or any event runs. Submitting
 * from the keyboard Done action or the apply button hides the keyboard and hands the typed text to
 * the registered DiscountCodeInteractionListener. The retry button and the input's clear button
 * both ask that listener to dismiss, so it must be set before any of these events fire.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.veldevan.shop.R;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.util.ViewUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class DiscountCodeEntryView extends LinearLayout {
  /**
   * Callbacks fired by the view: onCodeSubmitted receives the raw text of the code input, and
   * onDismissRequested is sent by both the retry button and the input's clear button.
   */
  public interface DiscountCodeInteractionListener {
    void onCodeSubmitted(String code);
    void onDismissRequested();
  }

  /**
   * Exposed as public fields; the click listeners set in onFinishInflate route to submitCode and
   * the dismiss callback, so setting another listener on them replaces that behaviour.
   */
  public AppCompatButton applyButton;
  public AppCompatButton retryButton;

  private DiscountCodeInteractionListener interactionListener;
  private View statusContainer;
  private View successView;
  private LuluEditText codeInput;
  private LuluEditText statusField;

  /**
   * Mode last passed to setState; it starts at 0, but no child visibility is applied until
   * setState is first called.
   */
  private int state = 0;

  public DiscountCodeEntryView(@NonNull final Context context) { super(context); }
  public DiscountCodeEntryView(@NonNull final Context context, @Nullable final AttributeSet attrs) { super(context, attrs); }
  public DiscountCodeEntryView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) { super(context, attrs, defStyleAttr); }

  public int getState() {
    return state;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    successView = findViewById(R.id.success_indicator_layout_id);
    applyButton = findViewById(R.id.apply_button);
    retryButton = findViewById(R.id.try_again_button);
    codeInput = findViewById(R.id.coupon_code_input);
    statusField = findViewById(R.id.coupon_code_status_field);
    statusContainer = findViewById(R.id.coupon_code_status_field_container);

    // Done on the keyboard submits only when the field has text, and then consumes the event;
    // other actions, or Done on an empty field, return false so the default editor handling runs.
    codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          if (StringUtil.isNotEmpty(v.getText().toString())) {
            submitCode(DiscountCodeEntryView.this);
            return true;
          }
        }

        return false;
      }
    });

    // Unlike the keyboard path, the button submits without checking for empty text.
    applyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(@NonNull final View v) {
        submitCode(DiscountCodeEntryView.this);
      }
    });

    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(@NonNull final View v) {
        interactionListener.onDismissRequested();
      }
    });

    // Clearing the input is treated like retry: the listener is asked to dismiss.
    codeInput.setOnClearButtonListener(new Function0<Unit>() {
      @Override
      public Unit invoke() {
        interactionListener.onDismissRequested();
        return null;
      }
    });
  }

  public void setDiscountCodeInteractionListener(@Nullable final DiscountCodeEntryView.DiscountCodeInteractionListener listener) {
    interactionListener = listener;
  }

  /**
   * Switches mode and clears both the status text and its error, since both are passed as null.
   */
  public void setState(final int state) {
    setState(state, null, null);
  }

  /**
   * Text and error are applied before visibilities, so the status field already holds the new
   * message when states 3 and 4 reveal it. The container is shown for every nonzero state, but the
   * default branch hides it again, so setState(5) ends with the container gone.
   */
  public void setState(final int state, @Nullable final String statusText, @Nullable final String errorText) {
    this.state = state;


    statusField.setText(statusText);
    statusField.setError(errorText);

    if (this.state == 0) {
      statusContainer.setVisibility(View.GONE);
    } else {
      statusContainer.setVisibility(View.VISIBLE);
    }

    // 1: code entry, 2: code applied, 3 and 4: status with retry
    switch (this.state) {
      case 3:
      case 4:
        statusField.setVisibility(View.VISIBLE);
        codeInput.setVisibility(GONE);
        applyButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        successView.setVisibility(GONE);
        break;
      case 2:
        statusField.setVisibility(View.GONE);
        codeInput.setVisibility(GONE);
        applyButton.setVisibility(View.GONE);
        retryButton.setVisibility(GONE);
        successView.setVisibility(VISIBLE);
        break;
      case 1:
        statusField.setVisibility(View.GONE);
        codeInput.setVisibility(VISIBLE);
        applyButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        successView.setVisibility(GONE);
        break;
      // Reached for 0 and any unlisted value; the code input is not touched here, so it keeps
      // whatever visibility the previous state gave it.
      default:
        statusContainer.setVisibility(View.GONE);
        statusField.setVisibility(View.GONE);
        applyButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        successView.setVisibility(GONE);
        statusContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Shared by the editor action and the apply button: it hides the keyboard first, then reads the
   * current input text and passes it to the listener unchanged, without trimming.
   */
  private static void submitCode(@NonNull final DiscountCodeEntryView view) {
    ViewUtil.hideKeyboard(view.codeInput);
    view.interactionListener.onCodeSubmitted(view.codeInput.getText().toString());
  }
}
