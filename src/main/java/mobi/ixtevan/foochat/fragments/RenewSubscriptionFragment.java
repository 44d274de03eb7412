/*
 * Starts a subscription renewal: the button first asks for billing info for the session operator,
 * and on success finalStep follows the operator's renew model. For "MT" the server is asked to
 * renew the stored country code and mobile number. For "MOMT" the app texts "1" to the operator's
 * short code. Either way, success puts a RenewPinFragment in the middle slot. That fragment is
 * built without arguments, so it validates a mobile PIN, and the casts require the host to be a
 * RenewSubscriptionActivity.
 */
package mobi.ixtevan.foochat.fragments;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.RenewSubscriptionActivity;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.utils.S;

public class RenewSubscriptionFragment extends BaseFragment implements View.OnClickListener {
	private Button renewsubscription;

	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("RenewSubscription");
		renewsubscription=(Button) findViewById(R.id.renewsubscription);
		renewsubscription.setOnClickListener(this);
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_renewsubscription;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.renewsubscription:
			Petition.billingInfo(mContext, Session.get().getOperator().getOperatorid())
			.setListener(new PetitionListener(mActivity,false){
				@Override
				public void onSuccessfull(Object result) {
					super.onSuccessfull(result);
					finalStep();
				}
			}).run();
			break;
		}
	}
	/**
	 * The comparison is case-sensitive, and any renew model other than "MT" or "MOMT" ends the
	 * flow without showing anything.
	 */
	private void finalStep(){
		
		String renewmodel=Session.get().getOperator().getRenewmodel();
		if (renewmodel.equals("MT"))
		{
			Petition.userRenewSubscription(
				mContext,
				S.prefs.getCountryCode(mContext),
				S.prefs.getMobileNumber(mContext))
			.setListener(new PetitionListener(mActivity,false){
			
				@Override
				public void onSuccessfull(Object result) {
					super.onSuccessfull(result);
					RenewSubscriptionActivity activity=(RenewSubscriptionActivity) getActivity();
					activity.replaceMiddleFragment(new RenewPinFragment());
				}
			})
			.run();
		}
		
		else if (renewmodel.equals("MOMT")){
			//MO/MT 
			sendSMS();
		}
		
	}
	/**
	 * The PIN screen is shown only if sendTextMessage returns without throwing; on an exception
	 * the user stays here with a retry toast, and tapping renew again repeats the billing request.
	 */
	public void sendSMS() {
		String phoneNumber=Session.get().getOperator().getShortcode();
		String text="1";
		try {
			// Get the default instance of the SmsManager
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phoneNumber, null, text, null, null);
			RenewSubscriptionActivity activity=(RenewSubscriptionActivity) getActivity();
			activity.replaceMiddleFragment(new RenewPinFragment());
			
		} catch (Exception e) {
			Toast.makeText(mContext,
					"SMS failed please try again",
					Toast.LENGTH_LONG).show();
			
		}
	}
}
