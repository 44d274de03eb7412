/*
 * Shows the users returned by a search and loads more pages from the server as the list is
 * scrolled to its end. The first page of users and the search criteria arrive through the fragment
 * arguments built by newInstance. Later pages are appended to the same list the adapter draws
 * from, and the adapter is then told to redraw. currentSearchIndex holds the page number to ask
 * for next. Tapping a row opens a chat with that user.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fendatra.http.Inquiry;

import java.util.ArrayList;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.adapters.SearchResultsAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.SearchHandler;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.S;

import org.apache.http.client.ResponseHandler;

public class SearchResultsFragment extends DardashaFragment {

	private ListView mResultsList;
	private LinearLayout backbutton;
	/**
	 * Holds the users shown in the list; the adapter is built over this list object, so pages
	 * appended here appear once notifyDataSetChanged is called.
	 */
	private ArrayList<User> users;
	private SearchResultsAdapter mResultsAdapter;
	private static final String PARAM_USERS = "usersparam";
	private ProgressBar progressbar;
	
	/**
	 * Search criteria kept from the arguments so that each later page is requested with the same
	 * filters as the first.
	 */
	private String selectedgender;
	private String selectedminage;
	private String selectedmaxage;
	private String selectedcountry;
	/**
	 * Page number sent with the next paginated request; it starts at the value stored by
	 * newInstance and grows by one after each successful response.
	 */
	private Integer currentSearchIndex = 0;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reads back the values newInstance stored, so the fragment must be created through
        // newInstance or given the same argument keys.
        users = (ArrayList<User>) getArguments().getSerializable(PARAM_USERS);
        selectedgender = getArguments().getString("selectedgender");
        selectedminage = getArguments().getString("selectedminage");
        selectedmaxage = getArguments().getString("selectedmaxage");
        selectedcountry = getArguments().getString("selectedcountry");
        currentSearchIndex = getArguments().getInt("currentSearchIndex");
        
    }
    
	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("SearchResults");
		
	    mResultsList = (ListView) findViewById(R.id.chatsList);
	    backbutton = (LinearLayout) findViewById(R.id.backButton);
	    progressbar = (ProgressBar) findViewById(R.id.progressbar);
	    
	 
	    backbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
		});
	    
	    
	    // The adapter must exist before the scroll listener is set, because the listener may fire
	    // at once and its success callback uses mResultsAdapter.
	    initChatsList();
	    
	    // Loads the next page of results when the end of the list becomes visible
	    mResultsList.setOnScrollListener(new OnScrollListener() { 
	         // Keeps a second request from starting while one is in flight, since onScroll keeps
	         // firing while the last row stays visible. It is cleared only in onSuccessfull by a
	         // page with results, so after an error or an empty page no further page is requested.
	         boolean loadingMore = false;

	         @Override
	         public void onScrollStateChanged(AbsListView view, int scrollState) {
	         }

	         @Override
	         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // For example, with rows 10 to 14 on screen out of 15, firstVisibleItem 10 plus
	            // visibleItemCount 5 gives 15, which equals totalItemCount, so the next page is
	            // requested; a list short enough to fit on screen matches as soon as it is laid
	            // out.
	            int lastInScreen = firstVisibleItem + visibleItemCount;
	            if((lastInScreen == totalItemCount) && !(loadingMore)){
	        		loadingMore = true;
	        		
	        		Log.v("Alex", "searching with index " + String.valueOf(currentSearchIndex));
	        		// Sends the stored filters plus the country code and ISO from preferences,
	        		// with the page number as a string.
	        		Petition.userSearchPaginated(mContext,selectedgender,selectedminage,selectedmaxage,selectedcountry,S.prefs.getCountryCode(mContext),S.prefs.getCountryIso(mContext),""+String.valueOf(currentSearchIndex)).setListener(new PetitionListener((BaseActivity) getActivity(), false){
	        			@Override
	        			public void onRequestStart(Inquiry<String> inquiry) {
	        				progressbar.setVisibility(View.VISIBLE);
	        			}

	        			@Override
	        			public void onRequestDone(Inquiry<String> inquiry,
	        								ResponseHandler<String> result) {
	        						super.onRequestDone(inquiry, result);
	        						progressbar.setVisibility(View.GONE);
	        						

	        					}

	        					@Override
	        					public void onRequestError(Inquiry<String> inquiry) {
	        						super.onRequestError(inquiry);
	        						progressbar.setVisibility(View.GONE);
	        					}
	        					
	        					@Override
	        					public void onSuccessfull(Object result) {
	        						super.onSuccessfull(result);


	        						SearchHandler hand = (SearchHandler) result;
	        						// Appends the new page to the list the adapter already holds.
	        						users.addAll(hand.users);
	        						
	        						
	        						loadingMore = hand.users.isEmpty();
	        						// Advances the page even when the page came back empty.
	        						currentSearchIndex++;
	        						// Uses the field rather than a captured adapter, so it still
	        						// redraws the right list after initChatsList has replaced the
	        						// adapter.
	        						mResultsAdapter.notifyDataSetChanged();
	        											
	        						
	        						
	        					}
	        		}).run();

	        		
            };
	         }
	    });
	    
	    mResultsList.setOnItemClickListener(new OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                                long id) {
	        	
	        	trackClick("Start", "Search", "Chat");
	        	
	            // The clicked position is looked up in the adapter, which reads from users, so
	            // appended pages can be opened as well.
	            User user = (User) mResultsAdapter.getItem(position);
	            
	            Intent intent = new Intent(mContext, ChatActivity.class);
	            // ChatActivity receives the user id, nickname and avatar URL under these extra
	            // keys.
	            intent.putExtra("participant", user.getUserid());
	            intent.putExtra("nickname", user.getNickname());
	            intent.putExtra("avatarurl", user.getAvatarurl());
	            getActivity().startActivity(intent);
	            
	        }
	    });
	}
	
	
	@Override
	protected IntentFilter getIntentFilter() {
		// Builds the filter for the two broadcast actions this fragment declares; what is done
		// with matching broadcasts is handled by the base class.
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED");
		filter.addAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		return filter;
	}

	@Override
	protected void serviceConnected() {
		// Rebuilds the adapter over the same users list, so pages already loaded stay visible.
		initChatsList();
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_search_results;
	}


	/**
	 * Creates a new adapter each time it is called and binds it to the list view, which must
	 * already have been found in GUI.
	 */
	public void initChatsList() {
		mResultsAdapter = new SearchResultsAdapter(users, mContext, getFendatraFontProvider());
		mResultsList.setAdapter(mResultsAdapter);
	}

    public static BaseFragment newInstance(ArrayList<User> users,String selectedgender,String selectedminage,String selectedmaxage,String selectedcountry) {
    	SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_USERS, users);
        args.putString("selectedgender", selectedgender);
        args.putString("selectedminage", selectedminage);
        args.putString("selectedmaxage", selectedmaxage);
        args.putString("selectedcountry", selectedcountry);
        // Stores 1 as the first page to request by scrolling, since the users passed in already
        // form the initial results.
        args.putInt("currentSearchIndex", 1);
        fragment.setArguments(args);
        return fragment;
    }
	
    
}
