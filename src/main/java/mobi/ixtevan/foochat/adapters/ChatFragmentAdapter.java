/*
 * Binds chat messages from a database cursor to list rows, showing the newest cursor row first and
 * choosing one of three row layouts by message type and by whether the media file is already on
 * the device. getItem reverses positions and repositions the adapter's single shared cursor, so
 * bindView, getItemViewType and newView each move that cursor and must leave it on the row being
 * handled. bindView adds a date header when the day changes, fills text, image, video or location
 * content, and wires clicks that start uploads, downloads, a viewer or a map. It then styles the
 * row as outgoing or incoming by comparing FROM_USER with the current user and shows status icons
 * and progress.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;
import com.fendatra.util.ui.ImageViewLoading;

import java.util.Date;
import java.util.List;

import mobi.ixtevan.foochat.MyMapActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.PhotoDownloadTask;
import mobi.ixtevan.foochat.utils.S;
import mobi.ixtevan.foochat.utils.Thumbnailer;
import mobi.ixtevan.foochat.utils.VideoDownloadTask;
import mobi.jalviza.imageuploader.ImageUploadEngine;
import mobi.fendatra.lebanesephotos.upload.AsyncUploadTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adapter that renders a list of chat messages.
 */
public class ChatFragmentAdapter extends CursorAdapter {

	/**
	 * Font source handed to FontUtils.fix at the end of every bindView.
	 */
	FontProvider provider;
	/**
	 * Identity matched against each row's FROM_USER by isUser: the username in a group chat, the
	 * user id otherwise.
	 */
	String currentUser;
	Context mContext;
	/**
	 * Fixed for the adapter's lifetime; it selects the identity, whether PARTICIPANT is read, and
	 * whether the sender name is shown.
	 */
	boolean groupChat = false;
	
	public ChatFragmentAdapter(Context context, Cursor c, FontProvider provider, boolean isgroupchat) {
		super(context, c);
		mContext = context;
		this.provider = provider;
		groupChat = isgroupchat;
		if (groupChat)
			currentUser = S.prefs.getUsername(context);
		else
			currentUser = S.prefs.getUserID(context);
	}
	
	/**
	 * Checks if this message is of the user or it is a received message
	 */
	private boolean isUser (Cursor cur) {
		return (cur.getString(cur.getColumnIndex("FROM_USER")).equals(currentUser));
	}

	/**
	 * Center-crops loadedImage to a square, scales it to the view's layout size, draws an overlay,
	 * then keeps only the pixels inside the white chat bubble shape. Only thumbnails loaded from
	 * the server go through here.
	 */
	private void setImageViewMask(ImageView image, Bitmap loadedImage) {
		// Calculate the mask
		int width = image.getLayoutParams().width;
		int height = image.getLayoutParams().height;
		NinePatchDrawable bg = (NinePatchDrawable)image.getContext().getResources().getDrawable(R.drawable.chat_bubble_white);
		// Both sizes come from the layout params, so they must be fixed positive pixel sizes;
		// Bitmap.createBitmap rejects zero or negative values such as WRAP_CONTENT.
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bg.setBounds(0, 0, width, height);
		bg.draw(new Canvas(mask));

		// Load the image to the canvas and apply the mask
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		int orgwidth = loadedImage.getWidth();
		int orgheight = loadedImage.getHeight();
		int newwidth;
		int newheight;
		// The square side is the shorter edge, e.g. a 400x300 image gives a 300x300 crop.
		if (orgheight < orgwidth) {
			newwidth = orgheight;
			newheight = orgheight;
		} else {
			newwidth = orgwidth;
			newheight = orgwidth;
		}

		// For the 400x300 example the source rect is (50, 0, 350, 300), the centered square,
		// stretched into the full width x height target.
		canvas.drawBitmap(loadedImage, new Rect(orgwidth / 2 - newwidth / 2, orgheight / 2 - newheight / 2, orgwidth / 2 + newwidth / 2, orgheight / 2 + newheight / 2),
				new Rect(0, 0, width, height), null);

		// apply an overlay to ensure that the bitmap is masked (without jaggies)
		NinePatchDrawable overlay = (NinePatchDrawable)image.getContext().getResources().getDrawable(R.drawable.image_overlay);
		// The overlay reaches 5dp past the left edge and 10dp past the right edge, so its border
		// is not clipped before the mask trims it.
		overlay.setBounds(-S.utils.dipToPixels(image.getContext(), 5), 0, S.utils.dipToPixels(image.getContext(), 10) + width, height);
		overlay.draw(canvas);
		// DST_IN keeps what is already drawn only where the mask has alpha, cutting image and
		// overlay to the bubble outline.
		canvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);
		image.setImageBitmap(result);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// CursorAdapter has already moved the cursor to the list position, so this is the list
		// index; getItem maps it to the reversed row.
		final int position = cursor.getPosition();
		// getItem returns the same shared cursor object, now on the reversed row; every later
		// getItem call moves it again.
		final Cursor cur = (Cursor) getItem(cursor.getPosition());
		final ViewHolder holder = (ViewHolder) view.getTag();
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		final String messagebody = cur.getString(cur
				.getColumnIndex("MESSAGE"));
		int messagetype = cur.getInt(cur
				.getColumnIndex("MESSAGE_TYPE"));
		int messagestatus = cur.getInt(cur
				.getColumnIndex("STATUS"));
		final String messagetime = cur.getString(cur
				.getColumnIndex("TIME_CREATED"));
		final String messageid = cur.getString(cur
				.getColumnIndex("_id"));
		// TIME_CREATED is parsed as epoch milliseconds; a non-numeric value throws
		// NumberFormatException.
		Date curDate = new Date(Long.parseLong(messagetime));
		boolean headeritem = false;
		// The first item always gets a date header. Later items get one only when day of month,
		// month or year differ from the item above, compared in the local time zone.
		if (position > 0) {
			Cursor prevcur = (Cursor) getItem(position - 1);
			String prevtime = prevcur.getString(prevcur
					.getColumnIndex("TIME_CREATED"));
			Date oldDate = new Date(Long.parseLong(prevtime));
			if ((oldDate.getDate() != curDate.getDate())
					|| (oldDate.getMonth() != curDate.getMonth())
					|| (oldDate.getYear() != curDate.getYear())) {
				headeritem = true;
			}
			// move the shared cursor back to the current row
			getItem(position);
		}
		if (position == 0 || headeritem) {
			holder.header.setVisibility(View.VISIBLE);
			holder.header
			.setText(S.utils.getDateForMessage(messagetime, mContext,"MMMM dd, yyyy",true));

		} else
			holder.header.setVisibility(View.GONE);

		// Group rows have no PARTICIPANT read, so the uploads, downloads and broadcasts started
		// from this row receive an empty string.
		final String participant;		
		if (!groupChat)
				participant = cur.getString(cur.getColumnIndex("PARTICIPANT"));
		else
			participant = "";
		holder.timeView.setText(S.utils.getTime(messagetime));

		// Group chats prefix each message with its sender's name.
		if (groupChat) {
			holder.username.setVisibility(View.VISIBLE);
			holder.username.setText(cur.getString(cur
					.getColumnIndex("FROM_USER")) + ":  ");
		}
		switch (messagetype) {
		// The text case casts to TextViewHolder, which holds because getItemViewType returns 0 for
		// this type and newView builds that holder for 0.
		case FooMessage.TYPE_TEXT:
			Log.v("arabic", "body: " + messagebody);
			Spanned sp = S.utils.getMessageByHTML(mContext, messagebody);
			Log.v("arabic", "body spannable: " + sp.toString());
			((TextViewHolder)holder).textView.setText(sp);
			break;
		case FooMessage.TYPE_IMAGE:
			final ImageViewLoading image = ((ImageViewHolder)holder).image;
			
			// A non-empty MESSAGE is the local file path; an empty one means the image is only on
			// the server.
			if (messagebody.length() > 0) {
				// image exist in sd card
				
				Log.v("abed","loading "+cur.getString(cur.getColumnIndex("_id")));
				image.setImageBitmap(null);
				// The bitmap is cleared first so a recycled row does not show the previous
				// message's picture while the thumbnail is made.
				Thumbnailer.nail(messagebody, image,
						ImageUploadEngine.TYPE_IMAGE,isUser(cur));
				// A failed upload gets the upload icon, and tapping the image retries the upload.
				if (messagestatus == DB.STATUS_UPLOAD_FAILED) {
					// this image is not uploaded to server yet, should upload
					// now
					
					final ImageView extraimage = (ImageView) view
							.findViewById(R.id.extraimage);
					extraimage.setImageResource(R.drawable.upload);
					extraimage.setVisibility(View.VISIBLE);
					image.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							String url = Server.uploadImage();
							String mime = AsyncUploadTask.MIME_IMAGE;
							List<NameValuePair> params = Server
							.getDefaultParams(mContext);
							params.add(new BasicNameValuePair("upload", "1"));
							params.add(new BasicNameValuePair("type", "image"));
							params.add(new BasicNameValuePair("userisdn",
									S.prefs.getMobileNumber(mContext)));
							// The status is set to UPLOADING before the broadcasts go out, so any
							// receiver that re-reads the database sees the new state.
							DB.getInstance(mContext).updateMessageStatus(
									messageid, DB.STATUS_UPLOADING);
							// The same value is sent under both the direct-chat and the group-chat
							// action, each with its own extra key.
							Intent intent = new Intent(
									"mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
							intent.putExtra("participant",
									participant);
							mContext.sendBroadcast(intent);
							intent = new Intent(
									"mobi.ixtevan.foochat.action.GROUP_MESSAGE_RECEIVED");
							intent.putExtra("groupid",
									participant);
							mContext.sendBroadcast(intent);
							// Server-side form field that carries the file in the upload request.
							String paramname = "uploaded_file";
							AsyncUploadTask uploader = new AsyncUploadTask(
									mContext, ChatFragment.SERVICE_ID, Uri
									.parse(messagebody), url,
									mime, params, paramname,
									messageid, participant,
									ImageUploadEngine.TYPE_IMAGE);
							// The upload icon is hidden right away; the status switch further down
							// shows progress once the row is bound again with UPLOADING.
							uploader.start();
							extraimage.setVisibility(View.INVISIBLE);

						}
					});

				} else {
					// a recycled row may still show the upload icon of a pending image
					view.findViewById(R.id.extraimage).setVisibility(View.GONE);
					// open in external gallery
					image.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							Log.v("messages",
									"trying to open image in gallery: "
									+ messagebody);
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							// MESSAGE holds a bare path, so the file scheme is added for the
							// viewer; the upload path above parses it without a scheme.
							intent.setDataAndType(Uri.parse("file://"
									+ messagebody), "image/*");
							mContext.startActivity(intent);
						}
					});
				}
			} else {
				final ImageView extraimage = (ImageView) view
						.findViewById(R.id.extraimage);
				// EXTRA2 is the full download URL and EXTRA1 the thumbnail URL for media that is
				// not yet on the device.
				final String downloadurl = cur.getString(cur.getColumnIndex("EXTRA2"));
				// not on the device yet: show the thumbnail and download on click

				Log.v("server", cur.getString(cur.getColumnIndex("EXTRA1")));
				// The listener is attached before the thumbnail load starts so completion triggers
				// the bubble masking.
				image.setListener(new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Calculate the mask
						setImageViewMask(image, loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
				// The thumbnail URL string from EXTRA1 is handed to the loading view.
				image.setImageDrawable(cur.getString(cur
						.getColumnIndex("EXTRA1")));

				extraimage.setImageResource(R.drawable.download);
				extraimage.setVisibility(View.VISIBLE);
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The local file name is the last '/' segment, e.g. "a/b/photo.jpg" gives
						// "photo.jpg"; String.split drops trailing empty parts, so "a/b/" gives
						// "b".
						String filename[] = downloadurl.split("/");
						PhotoDownloadTask download = new PhotoDownloadTask(
								mContext, downloadurl, messageid,
								filename[filename.length - 1], participant);
						download.execute();
						// The download icon is hidden on tap; the status switch below restores it
						// if the row is rebound with DOWNLOAD_FAILED.
						extraimage.setVisibility(View.GONE);

					}
				});

			}
			break;
		case FooMessage.TYPE_VIDEO:
			// Video rows share the image layout and ImageViewHolder; the extra icon shows upload,
			// play or download.
			final ImageViewLoading vidimage = ((ImageViewHolder)holder).image;
			final ImageView extraimage = (ImageView) view
					.findViewById(R.id.extraimage);
			((ImageViewHolder)holder).image.setVisibility(View.VISIBLE);
			if (messagebody.length() > 0) {
				// video exist in sd card
				
				Log.v("abed","loading "+cur.getString(cur.getColumnIndex("_id")));
				vidimage.setImageBitmap(null);
				Thumbnailer.nail(messagebody, vidimage, ImageUploadEngine.TYPE_VIDEO,isUser(cur));
				// Same retry-on-tap upload flow as images, using the video endpoint, MIME type and
				// type parameter.
				if (messagestatus == DB.STATUS_UPLOAD_FAILED) {
					// this video is not uploaded to server yet, should upload
					// now

					extraimage.setImageResource(R.drawable.upload);
					extraimage.setVisibility(View.VISIBLE);
					vidimage.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							String url = Server.uploadVideo();
							String mime = AsyncUploadTask.MIME_VIDEO;
							List<NameValuePair> params = Server
							.getDefaultParams(mContext);
							params.add(new BasicNameValuePair("upload", "1"));
							params.add(new BasicNameValuePair("type", "video"));
							params.add(new BasicNameValuePair("userisdn",
									S.prefs.getMobileNumber(mContext)));
							DB.getInstance(mContext).updateMessageStatus(
									messageid, DB.STATUS_UPLOADING);
							Intent intent = new Intent(
									"mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
							intent.putExtra("participant",
									participant);
							mContext.sendBroadcast(intent);
							intent = new Intent(
									"mobi.ixtevan.foochat.action.GROUP_MESSAGE_RECEIVED");
							intent.putExtra("groupid",
									participant);
							mContext.sendBroadcast(intent);
							String paramname = "uploaded_file";
							AsyncUploadTask uploader = new AsyncUploadTask(
									mContext, ChatFragment.SERVICE_ID, Uri
									.parse(messagebody), url, mime, params,
									paramname, messageid, participant,
									ImageUploadEngine.TYPE_VIDEO
							);
							uploader.start();

						}
					});

				} else {
					// A local video shows the play icon unless it is still uploading, where the
					// icon is hidden and progress is shown below.
					if (messagestatus != DB.STATUS_UPLOADING) {
						extraimage.setVisibility(View.VISIBLE);
						extraimage.setImageResource(R.drawable.play);
					} else
						extraimage.setVisibility(View.INVISIBLE);
					// open in external gallery
					vidimage.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							Log.v("messages",
									"trying to open image in gallery: "
									+ messagebody);
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("file://"
									+ messagebody), "video/*");
							mContext.startActivity(intent);
						}
					});
				}
			} else {

				// Remote video mirrors the remote image path: masked thumbnail from EXTRA1,
				// download from EXTRA2.
				final String downloadurl = cur.getString(cur
						.getColumnIndex("EXTRA2"));
				// not on the device yet: show the thumbnail and download on click

				Log.v("server", cur.getString(cur.getColumnIndex("EXTRA1")));
				vidimage.setListener(new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Calculate the mask
						setImageViewMask(vidimage, loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				vidimage.setImageDrawable(cur.getString(cur
						.getColumnIndex("EXTRA1")));
				extraimage.setVisibility(View.VISIBLE);
				extraimage.setImageResource(R.drawable.download);
				// This click leaves the download icon visible; it is hidden only when a later bind
				// sees DOWNLOADING.
				vidimage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String filename[] = downloadurl.split("/");
						VideoDownloadTask download = new VideoDownloadTask(
								mContext, downloadurl, messageid,
								filename[filename.length - 1], participant);
						download.execute();

					}
				});

			}
			break;

		case FooMessage.TYPE_LOCATION:

			final String lat, lng;

			// For location messages EXTRA1 and EXTRA2 hold latitude and longitude as strings,
			// passed unchanged to the map screen.
			lat = cur.getString(cur.getColumnIndex("EXTRA1"));
			lng = cur.getString(cur.getColumnIndex("EXTRA2"));

			((LocationViewHolder)holder).location
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							MyMapActivity.class);
					intent.putExtra("extralat", lat);
					intent.putExtra("extralng", lng);
					mContext.startActivity(intent);
				}

			});
			break;

		default:
			break;
		}

		// For media rows progress is reset to hidden first, and the status switches below may show
		// it again.
		ProgressBar progress = (ProgressBar) view
				.findViewById(R.id.progressbar);
		if (messagetype == FooMessage.TYPE_IMAGE
				|| messagetype == FooMessage.TYPE_VIDEO)
			progress.setVisibility(View.GONE);

		// isUser reads FROM_USER at the cursor's current row, which is still the bound row after
		// the date-header check moved it back.
		if (isUser(cur)) {
			if ((messagetype != FooMessage.TYPE_IMAGE)
					&& (messagetype != FooMessage.TYPE_VIDEO)) {
				// Media rows get no bubble background because their image supplies its own shape.
				holder.layout.setBackgroundResource(R.drawable.chat_bubble_green);
			}
			// Outgoing messages sit on the right and incoming ones on the left, each with 10dp
			// side margins.
			viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			viewParams.setMargins(S.utils.dipToPixels(holder.layout
					.getContext(), 10), 0, S.utils.dipToPixels(
							holder.layout.getContext(), 10), 0);

			holder.icon.setVisibility(View.VISIBLE);
			// Only outgoing messages show a delivery icon; UNSENT, UPLOAD_FAILED and TOBESENT
			// share the pending icon.
			switch (messagestatus) {
			case DB.STATUS_UNSENT:
				holder.icon.setImageResource(R.drawable.pending_status);
				break;

			case DB.STATUS_SENT:
				holder.icon.setImageResource(R.drawable.sent_icon);
				break;
			case DB.STATUS_DELIVERED:
				holder.icon.setImageResource(R.drawable.delivered_icon);
				break;
			case DB.STATUS_UPLOADING:
				holder.icon.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
				break;
			// A failed upload also brings back the upload icon, even on a row whose media branch
			// above did not set it.
			case DB.STATUS_UPLOAD_FAILED:
				progress.setVisibility(View.GONE);
				final ImageView extraimage = (ImageView) view
						.findViewById(R.id.extraimage);
				extraimage.setImageResource(R.drawable.upload);
				extraimage.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.pending_status);
				break;
			case DB.STATUS_TOBESENT:
				holder.icon
				.setImageResource(R.drawable.pending_status);
				break;
			default:
				break;
			}
		} else {
			// Incoming rows only react to download states: spinner while DOWNLOADING, download
			// icon again on DOWNLOAD_FAILED.
			final ImageView extraimage = (ImageView) view
					.findViewById(R.id.extraimage);
			switch (messagestatus) {
			case DB.STATUS_DOWNLOADING:
				progress.setVisibility(View.VISIBLE);
				extraimage.setVisibility(View.GONE);
				break;

			case DB.STATUS_DOWNLOAD_FAILED:
				progress.setVisibility(View.GONE);
				extraimage.setVisibility(View.VISIBLE);
				break;
			default:
				break;

			}
			if ((messagetype != FooMessage.TYPE_IMAGE)
					&& (messagetype != FooMessage.TYPE_VIDEO)) {
				holder.layout
				.setBackgroundResource(R.drawable.chat_bubble_white);
			}

			viewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			viewParams.setMargins(S.utils.dipToPixels(holder.layout
					.getContext(), 10), 0, S.utils.dipToPixels(
							holder.layout.getContext(), 10), 0);

			holder.icon.setVisibility(View.GONE);
		}

		// New layout params are built on every bind, so alignment rules from a recycled row never
		// carry over.
		holder.layout.setLayoutParams(viewParams);
		// Applied last, after all text has been set on the row.
		FontUtils.fix(view, provider);
	}

	@Override
	public int getViewTypeCount() {
		// Must stay one more than the largest value getItemViewType returns, which is 5.
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		// This call moves the shared cursor to the reversed row for this position.
		Cursor c = (Cursor) getItem(position);
		String messagebody = c.getString(c
				.getColumnIndex("MESSAGE"));

		int messagetype = c.getInt(c.getColumnIndex("MESSAGE_TYPE"));
		// Location is 5, local video 4, remote video 3, local image 2, remote image 1, anything
		// else 0. Types 1 to 4 inflate the same layout but are kept apart for recycling.
		if (messagetype == FooMessage.TYPE_LOCATION)
		{
			return 5;
		}else if (messagetype == FooMessage.TYPE_VIDEO)
		{
			if (messagebody.length()>0) return 4;
			else return 3;
		}else if (messagetype == FooMessage.TYPE_IMAGE)
		{
			if (messagebody.length()>0) return 2;
			else return 1;
		}
		return 0;
		
	}

	/**
	 * With 10 rows, list position 0 maps to cursor row 9 and position 9 to row 0. super.getItem
	 * moves the shared cursor there and returns it.
	 */
	@Override
	public Object getItem(int position) {
		// newest messages come last in the cursor, so the order is reversed
		return super.getItem(this.getCount() - position - 1);
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		// CursorAdapter has placed the cursor at the list position before calling newView.
		int position = cur.getPosition();
		// Read before getItemViewType moves the cursor, so it comes from the unreversed row and
		// feeds only the log line below.
		int messagetype = cur.getInt(cur.getColumnIndex("MESSAGE_TYPE"));
		int itemviewtype =getItemViewType(position);

		LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getItem(count - position - 1) maps back to raw row position, returning the shared cursor
		// to where CursorAdapter left it before getItemViewType moved it.
		getItem(this.getCount() - position
				- 1);
		ViewHolder holder = new ViewHolder();
		View itemView;
		Log.v("abed","message type is: "+messagetype);


		// The holder subclass chosen here must match the casts in bindView, which rely on the same
		// message type.
		if ((itemviewtype>=1)&&(itemviewtype<=4))
		{
			holder = new ImageViewHolder();
			itemView = inflater.inflate(R.layout.item_message_list_image,
					parent, false);
			((ImageViewHolder)holder).image = (ImageViewLoading) itemView
			.findViewById(R.id.image);
		} else if (itemviewtype == 5){
			holder = new LocationViewHolder();
			itemView = inflater.inflate(R.layout.item_message_list_location,
					parent, false);
			((LocationViewHolder)holder).location = (Button) itemView
			.findViewById(R.id.location);
		}
		else {
			holder = new TextViewHolder();
			itemView = inflater.inflate(R.layout.item_message_list,
					parent, false);
			((TextViewHolder)holder).textView = (TextView) itemView.findViewById(R.id.messageBody);
		}

		// These views are looked up in whichever layout was inflated, so each of the three layouts
		// must define these ids.
		holder.layout = (RelativeLayout) itemView.findViewById(R.id.parent);
		holder.header = (TextView) itemView.findViewById(R.id.header);
		holder.timeView = (TextView) itemView.findViewById(R.id.messagetime);
		holder.username = (TextView) itemView.findViewById(R.id.username);
		holder.icon = (ImageView) itemView.findViewById(R.id.messageicon);

		itemView.setTag(holder);

		return itemView;
	}
	/**
	 * Caches a row's shared views in the row's tag so bindView avoids repeated findViewById calls.
	 */
	public static class ViewHolder{
		public TextView header;
		public RelativeLayout layout;
		public TextView timeView;
		public TextView username;
		public ImageView icon;
	}
	/**
	 * Holder for text rows (view type 0).
	 */
	public static class TextViewHolder extends ViewHolder{
		public TextView textView;
	}
	/**
	 * Holder for image and video rows (view types 1 to 4).
	 */
	public static class ImageViewHolder extends ViewHolder{
		public ImageViewLoading image;
	}
	/**
	 * Holder for location rows (view type 5); its button opens the map.
	 */
	public static class LocationViewHolder extends ViewHolder{
		public Button location;
	}

}
