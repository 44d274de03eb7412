/*
 * Lists device contacts from a Contacts cursor, grouped alphabetically with section headers and
 * section indexing for fast scrolling. The constructor builds an AlphabetIndexer over DISPLAY_NAME
 * and derives sectionToPosition and usedSectionNumbers from it; getSectionForPosition walks these.
 * getItemViewType marks the first row of each section as a header: newView shows or hides the
 * header view for it, and bindView fills in the header letter, the name and the photo. Because the
 * section data is built only in the constructor, it describes the cursor passed there. Photos are
 * decoded from the contact's PHOTO_ID data row, with a random colored placeholder kept per
 * position as the fallback.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;
import com.fendatra.util.ui.ImageViewLoading;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.utils.RoundedBitmap;
import mobi.ixtevan.foochat.utils.S;

public class ContactsAdapter extends CursorAdapter implements SectionIndexer {
	Context mContext;
	FontProvider provider;
	HashMap<Integer, Integer> defaultImages = new HashMap<Integer, Integer>();
	/**
	 * Must equal the number of distinct values getItemViewType returns (0 and 1), so the list
	 * recycles header rows and normal rows separately.
	 */
	private static final int TYPE_COUNT = 2;
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	/**
	 * Sorted map from section number to the lowest row position in that section.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Section numbers that have at least one row, in ascending order.
	 */
	private int[] usedSectionNumbers;


	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
		Photo.PHOTO
	};


	public ContactsAdapter(Context context, Cursor c ,FontProvider provider) {
		super(context, c);
		this.mContext = context;
		this.provider = provider;
		createSectionIndeces(c);
	}

	/**
	 * Reads the photo blob of the given contacts data row and decodes it.
	 *
	 * @param thumbnailId the id of the data row holding the contact's photo
	 * @return The decoded image, or null if there is none
	 */
	final Bitmap fetchThumbnail(int thumbnailId) {
		// Appends the id to Data.CONTENT_URI, queries only the PHOTO column and decodes the first
		// row's blob. The result is null when there is no row or the blob is null. The method is
		// called from bindView, so the query and the decode happen while a row binds.
		final Uri uri = ContentUris.withAppendedId(
				ContactsContract.Data.CONTENT_URI,
				thumbnailId);
		Bitmap photo = null;
		Cursor cursor = mContext.getContentResolver().query(uri,
				PHOTO_BITMAP_PROJECTION, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					photo = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
				}
			}
		} finally {
			cursor.close();
		}
		return photo;
	}

	/**
	 * With this alphabet, section 0 is "#" and sections 1 to 26 are A to Z.
	 */
	private void createSectionIndeces(Cursor c) {
		// Create a new indexer
		indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME), "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");


		sectionToPosition = new TreeMap<Integer, Integer>();
		// Loop through the indices, create a mapping of section numbers to the first position of each
		for (int i = super.getCount()-1; i >= 0; i--) {
			sectionToPosition.put(indexer.getSectionForPosition(i), i);
		}

		int i = 0;
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];

		// TreeMap iterates keys in ascending order, so the array comes out sorted, as
		// getSectionForPosition requires.
		for (Integer section : sectionToPosition.keySet()) {
			usedSectionNumbers[i] = section;
			i++;
		}

		for (Integer section : sectionToPosition.keySet()) {
			sectionToPosition.put(section, sectionToPosition.get(section));
		}
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// CursorAdapter has already moved the cursor to the row being bound, so its position is
		// the list position.
		final int position = cursor.getPosition();
		int type = getItemViewType(position);
		// The section number returned by getSectionForPosition is used as an index into the
		// indexer's section labels to get the header letter.
		if(type == TYPE_HEADER)
			((TextView) view.findViewById(R.id.header)).setText( (String) getSections()[getSectionForPosition(position)]);

		
		TextView participantName = (TextView) view.findViewById(R.id.participantName);
		TextView messageText = (TextView) view.findViewById(R.id.latestmessage);
		TextView timestamp = (TextView) view.findViewById(R.id.messagetime);
		ImageViewLoading profilepic = (ImageViewLoading) view.findViewById(R.id.participantImage);

		

		participantName.setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));

		// A non-empty PHOTO_ID is parsed as an int and used as a data row id. A null or empty
		// value leaves bitmap null, which leads to the placeholder.
		String imageuri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID));
		Bitmap bitmap = null;

		if(imageuri != null && imageuri.length() > 0){// has a photo id
			
			// Load the contact's stored thumbnail
			bitmap = fetchThumbnail(Integer.parseInt(imageuri));
		}
		
		if(bitmap != null)
			profilepic.setImageDrawable(new RoundedBitmap(bitmap,S.utils.dipToPixels(mContext,10),0,S.utils.dipToPixels(mContext,50),S.utils.dipToPixels(mContext,50)));
		else{
			int imageres;

			// This placeholder choice works the same way as in the chat list: it is random the
			// first time a position is bound and reused on later binds.
			if(defaultImages.containsKey(position))
				imageres = defaultImages.get(position);
			else{


				Random random = new Random();
				int randomNumber = random.nextInt(4);

				switch(randomNumber)
				{
				case 0:imageres= R.drawable.default_photo_black;
				break;
				case 1:imageres= R.drawable.default_photo_blue;
				break;
				case 2:imageres= R.drawable.default_photo_green;
				break;
				case 3:imageres= R.drawable.default_photo_purple;
				break;
				default:imageres= R.drawable.default_photo_purple;
				break;
				}

				defaultImages.put(position, imageres);
			}


			profilepic.setImageResource(imageres);
		}

		FontUtils.fix(view,provider);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Header visibility is set once, at inflation. bindView never changes it, so the code
		// relies on the list handing back a view only to rows of the same view type.
		int position = cursor.getPosition();
		int type = getItemViewType(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.item_contacts_list, parent, false);
		if(type == TYPE_HEADER)
			view.findViewById(R.id.header).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.header).setVisibility(View.GONE);

		
		return view;
	}

	private AlphabetIndexer indexer;

	@Override
	public int getItemViewType(int position) {
		// Using the map {1:0, 2:3}, position 3 is in section 2, whose first position is 3, so it
		// is a header. Position 4 gives 3, not 4, so it is a normal row.
		if (position == getPositionForSection(getSectionForPosition(position)))
			return TYPE_HEADER;
		return TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		int i = 0;
		int maxLength = usedSectionNumbers.length;

		// Advances past each used section whose first row is at or before the position; the last
		// one passed is the row's section. For position 4 with {1:0, 2:3}, both are passed and the
		// method returns 2. For position 2, only section 1 is passed and it returns 1.
		while (i < maxLength && position >= sectionToPosition.get(usedSectionNumbers[i])) 
			i++;

		return usedSectionNumbers[i - 1];
	}


	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	/**
	 * Every row, header rows included, can be clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}      
}
