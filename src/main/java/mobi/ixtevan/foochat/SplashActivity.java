/*
 * Decides the first screen after launch. A logged-in user goes to the subscription-renewal screen
 * or the main screen, depending on the stored user status. Otherwise the code makes sure the
 * session has an operator profile, then picks the language screen or the login screen. The
 * operator comes from a request keyed by the SIM operator id, or from a default profile when the
 * id is empty. Session.get() is used here and returns null unless Session.init has already run.
 */
package mobi.ixtevan.foochat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.fendatra.http.Inquiry;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.OperatorInfoHandler;
import mobi.ixtevan.foochat.comm.json.objects.OperatorInfo;
import mobi.ixtevan.foochat.utils.S;

public class SplashActivity extends BaseActivity{
	
	private Object mLock;
	private long mStartTime;
	
	@Override
	public void GUI(Bundle savedInstanceState) {
	}
	
	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		mLock=new Object();
	}
	
	@Override
	public void postGUI(Bundle savedInstanceState) {
		super.postGUI(savedInstanceState);
		loginCheck();
	}
	
	@SuppressLint("NewApi")
	private void loginCheck(){
		TelephonyManager tel=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String operatorid=tel.getSimOperator();
		if(S.prefs.isLoggedIn(mContext)){
			Intent intent;
			// A stored user status of 1 sends the user to renew the subscription; any other status
			// opens the main screen.
			if(S.prefs.getUserStatus(mContext)==1){
				intent=new Intent(mContext, RenewSubscriptionActivity.class);
			}else
				intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
			finish();
		}else{
			if(Session.get().getOperator()==null){
				// getSimOperator returns an empty string when no operator is known, which leads to
				// the default profile below.
				if(operatorid.length()>0){
					Petition.operatorInfo(mContext, operatorid).setListener(new PetitionListener(this, false){
	
						@Override
						public void onRequestStart(Inquiry<String> opts) {
						}
						
						@Override
						public void onSuccessfull(Object result) {
							super.onSuccessfull(result);
							OperatorInfoHandler hand=(OperatorInfoHandler)result;
							// The operator is saved to the session and its country code and ISO
							// are copied to prefs before moving on, so the next screens can read
							// them.
							Session.get().setOperator(hand.operator);
							S.prefs.setCountryCode(SplashActivity.this.mContext, hand.operator.getCountrycode());
							S.prefs.setCountryIso(SplashActivity.this.mContext, hand.operator.getCountryiso());
							jumpToLogin();
						}
						
						@Override
						public void onRequestError(Inquiry<String> opts) {
							// On error only the base handling runs and jumpToLogin is not called,
							// so the splash stays on screen.
							super.onRequestError(opts);
						}
					}).run();
				}else{
					// No SIM operator known: fall back to a default operator profile
					OperatorInfo operator=new OperatorInfo();
					// The "-1" id and the "IM" billing, room-billing and renew models make up the
					// profile used when there is no SIM operator.
					operator.setOperatorid("-1");
					operator.setOperatorname("");
					operator.setBillingmodel("IM");
					operator.setShortcode("");
					operator.setRoombillingmodel("IM");
					operator.setRenewmodel("IM");
					operator.setCountrycode("");
					operator.setCountryiso("");
					Session.get().setOperator(operator);
					S.prefs.setCountryCode(mContext, operator.getCountrycode());
					S.prefs.setCountryIso(mContext, operator.getCountryiso());
					jumpToLogin();
				}
			}else{
				jumpToLogin();
			}
		}
	}
	
	private void jumpToLogin(){
		Intent intent;
		// An empty stored language means no language has been chosen yet, so the language screen
		// comes before login.
		if(S.prefs.getLanguage(mContext).equals(""))
			intent = new Intent(mContext, LanguageActivity.class);
		else
			intent = new Intent(mContext, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.activity_splash;
	}
	
	public long getSleepTime(){
		return 3000l;
	}
	
	private class SplashTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mStartTime=System.currentTimeMillis();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			synchronized(mLock){
				try {
					// Waits only for the part of getSleepTime still left since onPreExecute: after
					// 1200 ms it waits 1800 ms. The floor of 1 matters because wait(0) would block
					// until notified.
					mLock.wait(Math.max(1,getSleepTime()- (System.currentTimeMillis()-mStartTime)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			jumpToLogin();
		}
	}
}
