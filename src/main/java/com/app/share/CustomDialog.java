/*
 * Builds and shows modal dialogs from an inflated layout that holds a title, a text message or a
 * supplied view, and up to three buttons. Each static messageBox overload forwards to the
 * six-argument form, passing null for the listeners and content view it lacks. That form copies
 * the args strings into a Builder, calls create and shows the result. Builder only stores settings
 * until create runs. create inflates the layout, wires the buttons, picks their backgrounds by
 * button count and keeps the layout so putMessage can change the text afterwards.
 */
package com.app.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitix.R;

public class CustomDialog extends Dialog {

	/**
	 * Both constructors turn cancelling off, so the back key does not close the dialog; only a
	 * button handler or code that calls dismiss closes it.
	 */
	public CustomDialog(Context context) {
		super(context);
		setCancelable(false);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
	}

	public static Builder messageBox(Context context, String[] args)
	{
		return	messageBox(context,args,null);
	}
	public static Builder messageBox(Context context,String[] args,DialogInterface.OnClickListener dialogListener)
	{
		return	messageBox(context,args,dialogListener,null);
	}
	public static Builder messageBox(Context context,String[] args,DialogInterface.OnClickListener dialogListener1,DialogInterface.OnClickListener dialogListener2)
	{
		return	messageBox(context,args,dialogListener1,dialogListener2,null);
	}
	public static Builder messageBox(Context context,String[] args,DialogInterface.OnClickListener dialogListener1,DialogInterface.OnClickListener dialogListener2,DialogInterface.OnClickListener dialogListener3)
	{
		return	messageBox(context,args,dialogListener1,dialogListener2,dialogListener3,null);
	}
	/**
	 * args must hold a title at index 0 and a message at index 1, or the array access throws.
	 * Indexes 2, 3 and 4 are optional button labels, paired in that order with listeners 1, 2 and
	 * 3. For example, {"Title","Text","OK"} gives one positive button and ignores the other two
	 * listeners. Because setMessage always receives args[1], create shows contentView only when
	 * args[1] is null.
	 */
	public static Builder messageBox(Context context,String[] args,DialogInterface.OnClickListener dialogListener1,DialogInterface.OnClickListener dialogListener2,DialogInterface.OnClickListener dialogListener3,View contentView)
	{
		int len=args.length;
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(args[0]);
		builder.setMessage(args[1]);
		if(len>2) {
			builder.setPositiveButton(args[2], dialogListener1);
		}
		if(len>3) {
			builder.setNegativeButton(args[3], dialogListener2);
		}
		if(len>4){
			builder.setNeutralButton(args[4],dialogListener3);
		}
		if(contentView!=null)
		{
			builder.setContentView(contentView);
		}
		// The dialog is shown before returning. The builder is returned so the caller can reach
		// the dialog through mDialog or change its text with putMessage.
		builder.create().show();
		return builder;
	}

	/**
	 * The setters return this so calls can be chained. create reads the stored values once, so a
	 * setter called after create does not change a dialog already built; only putMessage reaches a
	 * built dialog.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View layout;
		private View contentView;
		/**
		 * This field and the three button fields are assigned in create and read by
		 * setButtonStyle, so they stay null until create has run.
		 */
		private LinearLayout mydlog_content;
		private String positiveButtonText;
		private String negativeButtonText;
		private String neutralButtonText;
		private OnClickListener 
		positiveButtonClickListener,
		negativeButtonClickListener,
		neutralButtonClickListener;
		private Button bt_posi,bt_nega,bt_neut;
		/**
		 * Holds the dialog from the latest create call; each create builds a new dialog and
		 * replaces this reference.
		 */
		public CustomDialog mDialog;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * layout is assigned only in create, so a call made before create does nothing. After
		 * create, the text goes to the most recently built dialog.
		 */
		public void putMessage(String message) {
			if(layout!=null) {
				((TextView) layout.findViewById(R.id.mydlog_message)).setText(message);
			}
		}

		/**
		 * Set the Dialog message from resource
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The view is used only when no message is set, because create gives the message
		 * precedence.
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(int neutralButtonText,
				OnClickListener listener) {
			this.neutralButtonText = (String) context
					.getText(neutralButtonText);
			this.neutralButtonClickListener = listener;
			return this;
		}

		public Builder setNeutralButton(String neutralButtonText,
				OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			return this;
		}
		
		/**
		 * Counts the buttons by which labels are non-null and chooses backgrounds from that count;
		 * with zero buttons nothing is styled. With one, the positive button gets the bottom
		 * shape. With two, the positive and negative buttons get the left and right shapes. With
		 * three, the positive and neutral buttons get them and the negative button keeps its
		 * layout default.
		 */
		private void setButtonStyle()
		{
			int buttonCount=0;
			if(positiveButtonText!=null) buttonCount++;
			if(negativeButtonText!=null) buttonCount++;
			if(neutralButtonText!=null) buttonCount++;
			switch(buttonCount)
			{
			case 1:
				// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices get
				// the same drawable through setBackgroundResource.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				{
					bt_posi.setBackgroundResource(R.drawable.dialog_bord_ok_bottom);
				}
				else
				{
					bt_posi.setBackground(context.getResources().getDrawable(R.drawable.dialog_bord_ok_bottom));
				}
				break;
			case 2:
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
					bt_posi.setBackgroundResource(R.drawable.dialog_bord_ok_left);
					bt_nega.setBackgroundResource(R.drawable.dialog_bord_no_right);
				}
				else
				{
					bt_posi.setBackground(context.getResources().getDrawable(R.drawable.dialog_bord_ok_left));
					bt_nega.setBackground(context.getResources().getDrawable(R.drawable.dialog_bord_no_right));
				}
				break;
			case 3:
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
					bt_posi.setBackgroundResource(R.drawable.dialog_bord_ok_left);
					bt_neut.setBackgroundResource(R.drawable.dialog_bord_no_right);
				}
				else
				{
					bt_posi.setBackground(context.getResources().getDrawable(R.drawable.dialog_bord_ok_left));
					bt_neut.setBackground(context.getResources().getDrawable(R.drawable.dialog_bord_no_right));
				}
				break;
			}
		}

		/**
		 * Each call inflates a fresh layout and builds a new dialog, overwriting layout, mDialog
		 * and the button fields, so one builder can produce repeated dialogs from the same
		 * settings.
		 */
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context,
					R.style.Dialog);
			mDialog = dialog;
			// The root then gets a minimum width of 80% of AppState.screenMetrics[0], truncated by
			// the int cast; for example, 1080 gives 864.
			layout = inflater.inflate(R.layout.dialog_normal_layout, null);
			// set the root view size
			layout.findViewById(R.id.mydlog_root).setMinimumWidth((int)(AppState.screenMetrics[0]*0.8));
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// Send title to the Dialog
			((TextView) layout.findViewById(R.id.mydlog_title)).setText(title);
			mydlog_content= layout.findViewById(R.id.mydlog_content);
			// if positive button text has been added
			bt_posi=layout.findViewById(R.id.mydlog_positiveButton);
			if (positiveButtonText != null) {
				bt_posi.setText(positiveButtonText);
				// A set listener replaces the default dismiss, so the dialog stays open after a
				// click unless the listener dismisses it. The BUTTON_POSITIVE code lets one
				// listener shared by several buttons tell which one was pressed.
				bt_posi.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (positiveButtonClickListener != null) // if has listener then call it
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						else
							// just dismiss if there is no listener
							dialog.dismiss();
					}
				});
			} else {
				// A button without a label is set to GONE, so it takes no space in the layout.
				bt_posi.setVisibility(View.GONE);
			}

			// cancel button
			bt_nega=layout.findViewById(R.id.mydlog_negativeButton);
			if (negativeButtonText != null) {
				bt_nega.setText(negativeButtonText);
				bt_nega.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (negativeButtonClickListener != null)
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						else
							dialog.dismiss();
					}
				});
			} else {
				bt_nega.setVisibility(View.GONE);
			}
			// neutral button
			bt_neut=layout.findViewById(R.id.mydlog_neutralButton);
			if (neutralButtonText != null) {
				bt_neut.setText(neutralButtonText);
				bt_neut.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (neutralButtonClickListener != null)
							neutralButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEUTRAL);
						else
							dialog.dismiss();
					}
				});
			} else {
				bt_neut.setVisibility(View.GONE);
			}

			// set the content view either with view or message
			if (message != null) {
				// text content
				((TextView) layout.findViewById(R.id.mydlog_message))
						.setText(message);
			} else if (contentView != null) {
				// detach the view from its current parent
				if (contentView.getParent() != null)
					((ViewGroup) contentView.getParent())
							.removeView(contentView);
				// A view can have only one parent, so the view is first detached from any current
				// one. The content area is then cleared so that only this view shows, and it fills
				// the area in both directions.
				mydlog_content.removeAllViews();

				mydlog_content.addView(contentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

			}
			// Runs after all three button fields are assigned and the labels are known, because
			// setButtonStyle reads both.
			setButtonStyle();
			dialog.setContentView(layout);
			return dialog;
		}
	}

}
