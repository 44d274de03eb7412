/*
 * Fills one page of the emoticon picker grid. With a paths array it shows that set; with null it
 * shows recently used emoticons. Those are kept in the Session as a queue of at most 40 paths,
 * oldest first, and reversed into recUsed so the newest comes first. A click forwards the path to
 * the ChatFragment, moves the path to the queue's tail, trims the queue and saves the Session. It
 * also clears the static updated flag, so the next getView of a recent page rebuilds recUsed.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.utils.S;

public class EmoticonsGridAdapter extends BaseAdapter {

	Context mContext;
	private String[] paths;
	ChatFragment fragment;
	Queue<String> queue;
	String[] recUsed;
	/**
	 * Static, so it is shared by every instance. Any click clears it, and the next recent-page
	 * getView sets it after rebuilding.
	 */
	static boolean updated = false;

	public EmoticonsGridAdapter(Context c, String[] paths, ChatFragment fragment) {
		mContext = c;
		this.paths = paths;
		this.fragment = fragment;
		queue = Session.get().getQueue();
		
		// On first use an empty LinkedList is stored and saved, then read back so this adapter
		// works on the Session's own queue object.
		if(queue == null)
		{
			Session.get().setQueue(new LinkedList<String>());
			Session.get().save();
			queue = Session.get().getQueue();
		}

		if (this.paths == null) {
			recUsed = getQueue(queue);
			prepareRecentlyUsed();
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View grid = convertView;

		if (convertView == null) {
			grid = getView();
		}

		// This rebuild runs only for the recent page. notifyDataSetChanged makes the grid ask for
		// the count and views again with the new recUsed.
		if(paths == null && !updated)
		{
			recUsed = getQueue(queue);
			prepareRecentlyUsed();
			this.notifyDataSetChanged();
			updated = true;
		}
		
		Log.v("text", "getView");
		
		final String path;
		// The path is the text before the first "--", a slash, then the full name. For example,
		// "smileys--happy.png" becomes "smileys/smileys--happy.png".
		if(paths != null)
			path = paths[position].split("--")[0] + "/" + paths[position];
		else{
			path =  recUsed[position];
		}
		
		ImageView image = (ImageView) grid.findViewById(R.id.item);
		Bitmap bitmap = S.utils.getImage(mContext, path);
		image.setImageBitmap(bitmap);
		grid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the empty recent page's placeholder is no emoticon
				if (path.length() == 0)
					return;
				fragment.onEmoticonClicked(path);
				
				// Removing and adding again moves a repeated emoticon to the tail as the newest
				// entry, so it never appears twice.
				if(!queue.contains(path))
					queue.add(path);
				else{
					queue.remove(path);
					queue.add(path);
				}
				
				
				// poll removes from the head, dropping the oldest entries until 40 remain.
				while(queue.size() > 40 ){
					queue.poll();
				}
				
				updated = false;
				
				Session.get().setQueue(queue);
				Session.get().save();
			}
		});
		// Padding is in raw pixels: 10 at the top and 10 at the bottom.
		grid.setPadding(0, 10, 0, 10);
		return grid;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return paths != null ? paths.length : recUsed.length;
	}

	public String[] getQueue(Queue queue){

		String[] tempArr = new String[queue.size()];
		Iterator it = queue.iterator();

		// most recently added first
		int counter = tempArr.length-1;
		// Fills the array from its end, so the queue [a, b, c] becomes [c, b, a].
		while (it.hasNext() && counter != -1){
			tempArr[counter--] = (String) it.next();
		}

		return tempArr;
	}
	@Override
	public String getItem(int position) {
		return paths != null  ? paths[position] : recUsed[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate a new view and return it
		return inflater.inflate(R.layout.item_emoticons, null);

	}

	/**
	 * An empty history becomes a single "" entry, so the recent page shows one cell; its click
	 * handler ignores it.
	 */
	public void prepareRecentlyUsed(){
		if(recUsed.length == 0){
			recUsed = new String[1];
			recUsed[0] = "";
		}
	}
}
