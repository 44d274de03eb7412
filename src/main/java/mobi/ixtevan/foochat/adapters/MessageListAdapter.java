/*
 * Adapts a list of chat messages to list rows that show each message body. getView inflates a row
 * only when the list has none to recycle, caches its TextView in a ViewHolder stored as the view's
 * tag, and applies the font provider once per new row. Recycled rows are only given the new
 * message text.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;

import java.util.ArrayList;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.objects.FooMessage;

public class MessageListAdapter extends BaseAdapter {

	/**
	 * The list is held by reference, not copied, so the owner changes it and then calls
	 * notifyDataSetChanged to redraw.
	 */
	private ArrayList<FooMessage> mMessages;
	FontProvider provider;
	private Context mContext;

	public MessageListAdapter(ArrayList<FooMessage> messages, Context context,
			FontProvider provider) {
		mMessages = messages;
		mContext = context;
		this.provider = provider;

	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return mMessages.size();
	}

	public Object getItem(int position) {
		return mMessages.get(position);
	}

	/**
	 * The position doubles as the id, so ids follow row order and do not stay with a message when
	 * the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView messageBody;
	}

	public View getView(int pos, View inView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already has its holder in its tag and its fonts applied, so both steps
		// run only for a newly inflated view.
		if (inView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inView = inflater.inflate(R.layout.item_message_list, parent,
					false);
			holder = new ViewHolder();
			holder.messageBody = (TextView) inView
					.findViewById(R.id.messageBody);
			inView.setTag(holder);
			FontUtils.fix(inView, provider);

		} else {
			holder = (ViewHolder) inView.getTag();
		}

		FooMessage message = (FooMessage) getItem(pos);
		holder.messageBody.setText(message.getBody());

		return inView;
	}
}
