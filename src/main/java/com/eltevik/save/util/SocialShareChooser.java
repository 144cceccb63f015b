package com.eltevik.save.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevik.save.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows user to choose an application on their device to which to share information.
 */
public class SocialShareChooser extends ArrayAdapter<ResolveInfo> {

	private static final String TAG = SocialShareChooser.class.getName();

	public static final int MODE_USE = 0;
	public static final int MODE_CLIPBOARD = 1;
	public static final int MODE_HIDE = 2;

	//hard-coded strings (parts of activity names) used to recognize Facebook and Twitter apps
	public static final Set<String> FACEBOOK_FILTER_SET = new HashSet<String>(Arrays.asList(new String[]{"com.facebook.katana.ShareLinkActivity"}));
	public static final Set<String> TWITTER_FILTER_SET = new HashSet<String>(Arrays.asList(new String[]{
			"twitter",
			"tweet",
			"com.twitter.android",
			"com.handmark.tweetcaster",
			"com.thedeck.android",
			"com.levelup.touiteur",
			"to.tanimo.android.twitterrid",
			"com.alanjeon.twitplus",
			"jp.r246.twicca",
			"org.yoki.android.retweet",
			"tice.twitterwalk",
			"com.iappventures.twitprolite",
			"com.hotflag.android.twitpal",
			"com.twidroid",
	}));

	private String body = "";			//message that is actually sent to the chosen app
	private String subject = ""; 		//email subject line
	private String message = "";		//default message for all apps
	private String link = ""; 			//link appended to the message (or shared alone via Facebook)
	private String twitterMessage = ""; //if this is set, the Twitter app will show this message instead of the default one
	private String facebookMessage = "";//if this is set, the Facebook app will show this message instead of the default one
	private int facebookMode = MODE_CLIPBOARD;
	private Context context = getContext();
	private AlertDialog.Builder dialog; 


	/**
	 * Builds the internal dialog, ready for showing. 
	 * @param context
	 */
	public SocialShareChooser(Context context) {
		//create our data that the adapter will use to get items for the list
		super(context, R.layout.socialsharechooser_row, new ArrayList<ResolveInfo>());
		// The list is built with the default MODE_CLIPBOARD; setFacebookMode builds it again.
		List<ResolveInfo> items = createItems();
		for (ResolveInfo item : items) {
			add(item);
		}
		//create the dialog that contains the list of ResolveInfo's we just created
		dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.socialsharechooser_share)
		.setCancelable(true)
		.setSingleChoiceItems(this, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				respondToClick(which);
				dialog.dismiss();
			}
		});

	}

	//show the dialog we built in constructor
	public void showDialog() {
		dialog.show();
	}

	/**
	 * Called when the user has selected an app to share this data
	 * @param position
	 */
	private void respondToClick(int position) {

		final ResolveInfo launchable = getItem(position);
		final ActivityInfo activity = launchable.activityInfo;
		// Reset from message on every click, so a link appended on an earlier click never piles
		// up.
		body = message;
		// Twitter clears only this share's subject, so a later pick still sends the set subject.
		String shareSubject = subject;

		// check if we are overriding the twitter/facebook message 

		// are we in Twitter?
		if (isATwitterApp(launchable)) {
			if (twitterMessage != null && !twitterMessage.equals("")) {
				body = twitterMessage;
			}
			// Twitter targets get no subject, only the body text.
			shareSubject = "";
		}

		// are we in Facebook?
		else if (isAFacebookApp(launchable)) {

			if (facebookMessage != null && !facebookMessage.equals("")) {
				body = facebookMessage;
			}

			// copy to clipboard?
			if (facebookMode == MODE_CLIPBOARD) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// In clipboard mode the full text goes to the clipboard and the app is handed only
				// the link.
				clipboard.setText(body);
				body = link;
				// The anonymous listener below can only capture a final local, not the changing
				// body.
				final String finalBody = body;

				//make an important announcement
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.socialsharechooser_facebook_clipboard));
				builder.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						// The Facebook app starts only after the user taps OK on the notice.
						launch(activity, launchable, subject, finalBody);
					}
				});
				builder.show();
				// Returning here skips the link appending below, since body is already just the
				// link.
				return;
			}

		}

		// check if we have a link to append to the message?
		if (link != null && link.length() > 0) {
			// The link is joined with one space, e.g. message "Hi" and link "x" give "Hi x". A
			// null or empty link leaves the body as is.
			body += " " + link;
		}

		//nothing special happened that's requiring special handling, just launch the app
		launch(activity, launchable, shareSubject, body);

	}

	private void launch(ActivityInfo activity, ResolveInfo launchable, String subject, String body) {
		L.i(TAG, "sharing with subject of " + subject + " and body of " + body);
		// Custom entries ignore the subject and body arguments. They read the fields directly.
		if (launchable instanceof CustomLaunchable) {
			//we have a special launcher that needs to do something different
			CustomLaunchable customLaunchable = (CustomLaunchable)launchable;
			customLaunchable.launch();
		}
		else {
			//we have a normal app
			ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			Intent actionSendIntent = createSendIntent(subject, body);
			actionSendIntent.setComponent(name);
			context.startActivity(actionSendIntent);
		}
	}

	/**
	 * Creates the list we need to display the list of choices not only to
	 * launch native apps, but special choices for Facebook, Twitter and the clipboard. 
	 * 
	 * Will place Twitter/Facebook apps at the top. If facebookMode is MODE_HIDE,
	 * will not show Facebook at all. Otherwise native Facebook apps are shown at
	 * the top and a custom Facebook launcher is added. 
	 * 
	 * @return list of ResolveInfo's that can be displayed to the user
	 */
	private List<ResolveInfo> createItems() {
		// Query actual apps we have installed
		final PackageManager pm = context.getPackageManager();
		// Empty extras are enough here, because the intent is only used to find matching
		// activities.
		final Intent intent = SocialShareChooser.createSendIntent("", "");
		final List<ResolveInfo> oldList = pm.queryIntentActivities(intent, 0);
		// Sorted by label first. Each promoted app is then inserted at index 0, so promoted apps
		// end up in reverse label order above the rest.
		Collections.sort(oldList, new ResolveInfo.DisplayNameComparator(pm));
		final List<ResolveInfo> newList = new ArrayList<ResolveInfo>(); // new list that has special items at the top
		newList.addAll(oldList); // preserve natively installed apps from query

		for (ResolveInfo item : oldList) {
			if (isATwitterApp(item)) {
				// move native Twitter apps to the top of the list
				newList.remove(item);
				newList.add(0, item);
			}
			if (isAFacebookApp(item)) {
				newList.remove(item);
				if (facebookMode != MODE_HIDE) {
					// put native Facebook app at the top only if it's not hidden
					newList.add(0, item);
				}
			}
		}

		// Custom entries always go last, in this order: Facebook web (unless hidden), Twitter web,
		// clipboard.
		if (facebookMode != MODE_HIDE){
			newList.add(new FacebookViaWebLaunchable()); // add our custom Facebook launcher
		}
		newList.add(new TwitterViaWebLaunchable()); // add our custom Twitter launcher
		newList.add(new DummyClipboardLaunchable()); // put in our clipboard launcher
		return newList;
	}

	// create or reuse a row view and fill it in with the data for this position
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(parent);
		}
		bindView(position, convertView);

		return (convertView);
	}

	// generate a new View instance (from layout XML) to use as a row in our ListView
	private View newView(ViewGroup parent) {
		return (((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.socialsharechooser_row, parent, false));
	}

	// access the widgets within a row View, filling them in with data to display for that row
	private void bindView(int position, View row) {

		final PackageManager packageManager = context.getPackageManager();
		final ResolveInfo item = getItem(position);

		// fill in the label
		final TextView label = (TextView) row.findViewById(android.R.id.title);
		label.setText(item.loadLabel(packageManager));

		// fill in the icon
		final ImageView iconImageView = (ImageView) row.findViewById(android.R.id.icon);
		final Drawable drawableIcon = item.loadIcon(packageManager);
		// Custom entries return a null icon. INVISIBLE keeps the icon's space so labels stay
		// aligned.
		if (drawableIcon != null) {
			final Bitmap iconBitmap = resizeBitmap(drawableIcon);
			iconImageView.setImageBitmap(iconBitmap);
			iconImageView.setVisibility(View.VISIBLE);
		}
		else {
			//custom launchables have no icon
			iconImageView.setVisibility(View.INVISIBLE);
		}

	}

	private boolean isAFacebookApp(ResolveInfo resolveInfo) {
		boolean isFacebook = false;
		// Custom entries are built with the bare ResolveInfo constructor and have no activityInfo,
		// so they are matched by type before the name is read.
		if (resolveInfo instanceof CustomLaunchable) {
			if (resolveInfo instanceof FacebookViaWebLaunchable) {
				isFacebook = true;
			}
		} else {
			for (String s : FACEBOOK_FILTER_SET) {
				// This is a case-sensitive substring match on the activity class name. For
				// example, "com.twitter.android.PostActivity" matches both "twitter" and
				// "com.twitter.android".
				if (resolveInfo.activityInfo.name.contains(s)) {
					isFacebook = true;
				}
			}
		}
		return isFacebook;
	}

	private boolean isATwitterApp(ResolveInfo resolveInfo) {
		boolean isTwitter = false;
		if (resolveInfo instanceof CustomLaunchable) {
			if (resolveInfo instanceof TwitterViaWebLaunchable) {
				isTwitter = true;
			}
		} else {
			for (String s : TWITTER_FILTER_SET) {
				if (resolveInfo.activityInfo.name.contains(s)) {
					isTwitter = true;
				}
			}
		}
		return isTwitter;
	}

	/**
	 * Creates an intent to be filled in by an app we choose to start.
	 * 
	 * @param subject	subject line for e-mail
	 * @param body		message itself
	 * @return
	 */
	private static Intent createSendIntent(String subject, String body) {
		final Intent actionSendIntent = new Intent(Intent.ACTION_SEND);
		actionSendIntent.setType("text/plain");
		actionSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		actionSendIntent.putExtra(Intent.EXTRA_TEXT, body);
		return actionSendIntent;
	}


	/**
	 * Draws a Drawable onto a Bitmap of the standard app icon size.
	 * 
	 * @param drawable
	 * @return a square Bitmap, suitable for listrows
	 */
	private Bitmap resizeBitmap(Drawable drawable) {
		final int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);		
		// Square bitmap of the platform icon size. The drawable is stretched to fill it, whatever
		// its own proportions.
		final Bitmap bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bmp);
		drawable.setBounds(new Rect(0, 0, iconSize, iconSize));
		drawable.draw(c);
		return bmp;
	}


	/**
	 * Shorthand call for URLEncoder with UTF-8. Returns an empty String
	 * if encoding fails. 
	 * 
	 * @param toEncode
	 * @return
	 */
	public String encode(String toEncode) {
		String message = "";
		try {
			// UTF-8 is a charset every Java runtime must support, so the catch branch and the
			// empty result are not expected in practice.
			message = URLEncoder.encode(toEncode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			L.e(TAG, "error encoding message for social sharing", e);
		}
		return message;
	}

	/**
	 * Special entry in the dialog that does its own launching instead of starting a native app.
	 *
	 */
	private abstract class CustomLaunchable extends ResolveInfo {
		public abstract void launch();

		public abstract CharSequence loadLabel(PackageManager packageManager);

		public Drawable loadIcon(PackageManager packageManager) {
			return null;
		}

		public String toString() {
			// The adapter falls back to toString() only for text; the row uses loadLabel instead.
			return ("Dummy");
		}

	}

	/**
	 * Launcher that allows the user to copy the "message" to clipboard.
	 *
	 */
	private class DummyClipboardLaunchable extends CustomLaunchable {

		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return context.getResources().getString(R.string.socialsharechooser_copy_to_clipboard);
		}

		public void launch() {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies message, ignoring facebookMessage, twitterMessage and link.
			clipboard.setText(message);
			Toast.makeText(context, R.string.socialsharechooser_copied_to_clipboard, Toast.LENGTH_SHORT).show();
			return;
		}

	}

	/**
	 * Launches Facebook's web sharer using a web intent. 
	 *
	 */
	private class FacebookViaWebLaunchable extends CustomLaunchable {
		@Override
		public CharSequence loadLabel(PackageManager packageManager) {

			return context.getResources().getString(R.string.socialsharechooser_custom_facebook_launcher);
		}


		public void launch() {
			// The web sharer is given only the URL-encoded link; no message text is sent.
			final String url = "https://m.facebook.com/sharer.php?u=" + encode(link);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);

		}

	}

	/**
	 * Launches Twitter's web sharer using a web intent. 
	 *
	 */
	private class TwitterViaWebLaunchable extends CustomLaunchable {
		@Override
		public CharSequence loadLabel(PackageManager packageManager) {
			return context.getResources().getString(R.string.socialsharechooser_custom_twitter_launcher);
		}

		public void launch() {
			// Uses the body field that respondToClick set just before: twitterMessage or message,
			// plus the link.
			final String url = "https://twitter.com/intent/tweet?text=" + encode(body);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}

	}


	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTwitterMessage() {
		return twitterMessage;
	}

	public void setTwitterMessage(String twitterMessage) {
		this.twitterMessage = twitterMessage;
	}

	public String getFacebookMessage() {
		return facebookMessage;
	}

	public void setFacebookMessage(String facebookMessage) {
		this.facebookMessage = facebookMessage;
	}

	public int getFacebookMode() {
		return facebookMode;
	}

	public void setFacebookMode(int facebookMode) {
		this.facebookMode = facebookMode;
		clear();
		for (ResolveInfo item : createItems()) {
			add(item);
		}
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
