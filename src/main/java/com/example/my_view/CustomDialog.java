/*
 * Builds the app's alert dialogs. The Builder collects a title, a message and up to two labelled
 * buttons with their listeners. create() inflates the dialog layout, fills or hides each part, and
 * wires each shown button to call its listener with the dialog and the matching button constant.
 */
package com.example.my_view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.tuier.R;

/**
 * The app's alert: a title, an optional message and one or two buttons. A button only calls its
 * listener; the listener dismisses the dialog itself.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Builds a new dialog from what is set now, so one builder may create several dialogs. A
		 * message or button that was never set is hidden.
		 */
		public CustomDialog create() {
			// The CustomDialog style comes in through the theme constructor. The layout is
			// inflated with no parent because setContentView later places it in the dialog's
			// window.
			final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			TextView titleTextView = (TextView) layout.findViewById(R.id.title);
			TextView messageTextView = (TextView) layout.findViewById(R.id.message_text);
			Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			View buttonSplite = layout.findViewById(R.id.splite2);

			// A title that was never set is passed as null and shows as empty text; the title view
			// itself is never hidden.
			titleTextView.setText(title);
			if (message != null) {
				messageTextView.setText(message);
			} else {
				messageTextView.setVisibility(View.GONE);
			}
			if (positiveButtonText != null) {
				positiveButton.setText(positiveButtonText);
				// The listener is copied into a final local, so this dialog keeps the one set at
				// create time. A later setPositiveButton on the builder affects only dialogs
				// created afterwards.
				final DialogInterface.OnClickListener listener = positiveButtonClickListener;
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A button set with a null listener is still shown, but pressing it does
						// nothing, not even dismiss.
						if (listener != null) {
							listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			} else {
				positiveButton.setVisibility(View.GONE);
			}
			if (negativeButtonText != null) {
				negativeButton.setText(negativeButtonText);
				final DialogInterface.OnClickListener listener = negativeButtonClickListener;
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
			}
			// The divider between the buttons shows only when both buttons are present. For
			// example, with only a positive button the dialog shows that one button and no
			// divider.
			if (positiveButtonText == null || negativeButtonText == null) {
				buttonSplite.setVisibility(View.GONE);
			}
			// The content view is set only after every part has been filled. The dialog comes back
			// unshown, so the caller has to show it.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
