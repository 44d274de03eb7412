/*
 * Lists the device contacts that have a phone number, sorted by display name, through a cursor
 * adapter that is created once. Tapping a contact reads one of its phone numbers and asks the
 * server, through Petition.getNumberInfo, whether that number belongs to a subscribed user. If it
 * does and the bound service reports a connection, the fragment registers a chat and opens
 * ChatActivity. If the user is not found, it shows a not-subscribed alert. The adapter's cursor is
 * dropped in onDestroy.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.adapters.ContactsAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.NumberInfoHandler;
import mobi.ixtevan.foochat.objects.FooContact;
import mobi.ixtevan.foochat.utils.S;

public class ContactsListFragment extends DardashaFragment {

	private ListView list;
	private ContactsAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void GUI(Bundle state) {
		trackPage("Contacts");
		list = (ListView)findViewById(R.id.contactsList);
		
		ContentResolver cr = getActivity().getContentResolver();
        // The contacts query runs only while no adapter exists, so later GUI calls re-attach the
        // same cursor instead of querying again.
        if (adapter==null) {
            // The selection keeps only contacts with HAS_PHONE_NUMBER above 0, and COLLATE NOCASE
            // sorts without regard to case, e.g. "alice" before "Bob".
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            adapter = new ContactsAdapter(mContext, cur, getFendatraFontProvider());
        }
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				trackClick("Start", "Contact", "Chat");
				Cursor contact = (Cursor)adapter.getItem(position);
				
				 // HAS_PHONE_NUMBER comes back as a string column, so it is parsed before being
				 // compared with 0.
				 if (Integer.parseInt(contact.getString(contact.getColumnIndex(
	                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
	 
	                    String contactid = contact.getString(contact.getColumnIndex(
	                                     ContactsContract.Contacts._ID));

	                    
	                    // Query the contact's phone numbers; only the first one is used
	                    Cursor phoneCursor = mContext.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[] { contactid }, null);
	 
	                    // The phone cursor is closed right after the number is read, before the
	                    // network request starts.
	                    phoneCursor.moveToFirst();
                        String number = phoneCursor.getString(phoneCursor.getColumnIndex(
                               ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneCursor.close();
	                    
	           			// The user ID is cut at the first "@", so "abc@x" is sent as "abc", along
	           			// with the stored country code and the raw contact number.
	           			Petition.getNumberInfo(mContext, S.prefs.getCountryCode(mContext), number, S.prefs.getUserID(mContext).split("@")[0])
	        			.setListener(new PetitionListener((BaseActivity)getActivity(), false) {
	
	        				@Override
	        				public void onSuccessfull(Object result) {
	        					super.onSuccessfull(result);
	        					NumberInfoHandler hand = (NumberInfoHandler) result;
	        					
	        					// A found user opens a chat only while the service is connected;
	        					// if it is found but not connected, nothing visible happens.
	        					if(hand.found){
	        						if(mBoundService.isConnected()){
		        						addChat(hand.user.getUserid() ,  hand.user.getNickname(), hand.user.getAvatarurl());	
		        						Intent intent = new Intent(mContext, ChatActivity.class);
		        						intent.putExtra("participant", hand.user.getUserid());
		        						intent.putExtra("avatarurl", hand.user.getAvatarurl());
		        						intent.putExtra("nickname", hand.user.getNickname());
		        						getActivity().startActivity(intent);
		        					}
	        					}else{
	        						getActivity().showMessageDialog(getResources().getString(R.string.alert), getResources().getString(R.string.user_not_subscribed), null);
	        					}
	        				}
	        			}).run();
	                }				
			}
		});
	}
	
	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_contacts;
	}	

	@Override
	public void onDestroy() {
		// Passing null makes the adapter let go of its contacts cursor before the fragment is
		// destroyed.
		if (adapter != null)
			adapter.changeCursor(null);
		super.onDestroy();
	}
	
	public void initContactsList(HashMap<String ,FooContact> contacts) {
		
	}

}
