/*
 * Custom LinearLayout that inflates a sign-style layout into itself and switches it between two
 * looks: a coloured sign with the caller's text, or a full-size green sign with a fixed bypass
 * message and an arrow. The constructor inflates the layout and then binds the child views, and
 * both show methods rely on that having happened. The two show methods share the same child views,
 * and each sets only some of their properties. Whatever one method changes and the other does not
 * reset carries over into the next call.
 */
package com.pridatra.agatha.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridatra.agatha.R;

public class BypassNotification extends LinearLayout {

	private LinearLayout regulatoryTopSign;
	private LinearLayout regulatorySign;
	private TextView message;
	private ImageView arrowImage;
	private Context context;

	public BypassNotification(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Inflation must come first because bindViews looks the children up with findViewById, which
	 * finds them only once the layout has been attached to this view.
	 */
	public void init(final Context context) {
		this.context = context;
		inflateLayout();
		bindViews();
	}

	private void inflateLayout() {
		// Passing true attaches the inflated views as children of this layout rather than
		// returning a detached tree.
		LayoutInflater.from(context).inflate(R.layout.bypass_notification, this, true);
	}

	private void bindViews() {
		this.regulatorySign = (LinearLayout) findViewById(R.id.regulatory_sign);
		this.regulatoryTopSign = (LinearLayout) findViewById(R.id.regulatory_top_sign);
		this.message = (TextView) findViewById(R.id.notification_message);
		this.arrowImage = (ImageView) findViewById(R.id.bypass_arrow);
	}

	/**
	 * Hides the arrow and the top sign on every call, then picks the background from the
	 * identifier. Any value outside the four constants falls back to the white sign with black
	 * text. It does not undo the layout params or the zeroed padding that showBypassMessage sets
	 * on the sign.
	 */
	public void showMessage(String text, int backgroundIdentifier) {
		Drawable background;
		arrowImage.setVisibility(View.GONE);
		regulatoryTopSign.setVisibility(View.GONE);
		message.setVisibility(View.VISIBLE);

		switch (backgroundIdentifier) {
			case BackgroundIdentifiers.BACKGROUND_GREEN:
				background = context.getResources().getDrawable(R.drawable.sign_green);
				regulatorySign.setBackgroundDrawable(background);
				message.setTextColor(Color.WHITE);
				break;
			case BackgroundIdentifiers.BACKGROUND_BLUE:
				background = context.getResources().getDrawable(R.drawable.sign_blue);
				regulatorySign.setBackgroundDrawable(background);
				message.setTextColor(Color.WHITE);
				break;
			case BackgroundIdentifiers.BACKGROUND_WHITE:
				background = context.getResources().getDrawable(R.drawable.sign_white);
				regulatorySign.setBackgroundDrawable(background);
				message.setTextColor(Color.BLACK);
				break;
			case BackgroundIdentifiers.BACKGROUND_GREEN_BOTTOM:
				background = context.getResources().getDrawable(R.drawable.sign_green_bottom);
				regulatorySign.setBackgroundDrawable(background);
				// Only this style shows the top sign, which the reset at the start of the method
				// hid.
				regulatoryTopSign.setVisibility(View.VISIBLE);
				message.setTextColor(Color.WHITE);
				break;
			default:
				background = context.getResources().getDrawable(R.drawable.sign_white);
				regulatorySign.setBackgroundDrawable(background);
				message.setTextColor(Color.BLACK);
				break;
		}
		message.setPadding(5, 5, 5, 5);
		// The size is in scaled pixels, the unit TextView uses by default.
		message.setTextSize(33);
		message.setText(text);
	}

	/**
	 * Makes the sign fill its parent in both directions and zeroes its padding; these changes stay
	 * in place for later showMessage calls.
	 */
	public void showBypassMessage() {
		regulatoryTopSign.setVisibility(View.GONE);
		regulatorySign.setVisibility(View.VISIBLE);
		message.setVisibility(View.VISIBLE);
		arrowImage.setVisibility(View.VISIBLE);

		Drawable background = context.getResources().getDrawable(R.drawable.sign_green);
		regulatorySign.setBackgroundDrawable(background);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		regulatorySign.setLayoutParams(params);
		message.setTextColor(Color.WHITE);
		regulatorySign.setPadding(0, 0, 0, 0);
		message.setPadding(0, 20, 0, 10);
		message.setText(context.getString(R.string.in_trip_message_bypass));
		message.setTextSize(60);
		arrowImage.setVisibility(View.VISIBLE);
	}

	public static class BackgroundIdentifiers {
		public static final int BACKGROUND_GREEN = 0;
		public static final int BACKGROUND_BLUE = 1;
		public static final int BACKGROUND_WHITE = 2;
		public static final int BACKGROUND_GREEN_BOTTOM = 3;
	}
}
