/*
 * Turns an account-info response, received on a background thread, into a BalanceUpdateEvent and
 * notifies each listener. Success and failure callbacks share one path, and the response contents
 * decide the outcome. A response succeeds only if it is non-null, has status code "0" and carries
 * an accounts array. In that case the first account's balance is stored and saved before listeners
 * are told.
 */
package com.rentavik.lib.currency;

import com.rentavik.lib.currency.event.BalanceUpdateEvent;
import com.rentavik.lib.currency.request.AccountInfoResponse;
import com.rentavik.lib.network.request.DefaultRequestCallback;

import java.util.List;

public class UpdateCurrencyCallback extends DefaultRequestCallback<AccountInfoResponse> {

    private final List<ICurrencyListener> mCurrencyListeners;
    private final UserAccount mUserAccount;

    public UpdateCurrencyCallback(List<ICurrencyListener> currencyListeners,
                                  UserAccount userAccount) {
        mCurrencyListeners = currencyListeners;
        mUserAccount = userAccount;
    }

    @Override
    public void onSuccessInBackground(final AccountInfoResponse processResult) {
        processResult(processResult);
    }

    @Override
    public void onFailInBackground(final AccountInfoResponse processResult) {
        processResult(processResult);
    }

    private void processResult(final AccountInfoResponse response) {
        // With no listeners the response is not parsed, so the balance is neither updated nor
        // saved.
        if (!mCurrencyListeners.isEmpty()){
            RequestResult updateEvent = createRequestResult(response);
            for (ICurrencyListener listener : mCurrencyListeners){
                if (updateEvent.mSucceeded){
                    listener.didUpdateBalance(updateEvent.mUpdateEvent);
                }else{
                    listener.didFailToUpdateBalance(updateEvent.mUpdateEvent);
                }
            }
        }
    }

    private RequestResult createRequestResult(AccountInfoResponse response){

        RequestResult result = null;
        if (response != null && response.getStatusCode().equals("0")){

            AccountInfoResponse.AccountBean[] accounts = response.getAccounts();
            if (accounts != null){

                // The old balance is captured before the setter runs, so the event carries both
                // before and after. For example, old 100 and account balance 150 give an event of
                // (new value from getActualBalance, 100).
                int oldBalance = mUserAccount.getActualBalance();
                // An empty accounts array still counts as success, with old and new balance equal.
                if (accounts.length != 0){
                    mUserAccount.setTotalCurrencyAmount(accounts[0].getBalance());
                    UserAccountStorage.getInstance().saveAccount(mUserAccount);
                }

                result = succeeded(oldBalance);
            }
        }
        return result != null ? result : failed();
    }

    private RequestResult succeeded(int oldBalance){
        RequestResult result = new RequestResult();
        result.mSucceeded = true;
        result.mUpdateEvent = new BalanceUpdateEvent(mUserAccount.getActualBalance(),
                                                     oldBalance);
        return  result;
    }

    /**
     * A failure event reports the current balance as both the new and the old value.
     */
    private RequestResult failed(){
        RequestResult result = new RequestResult();
        result.mSucceeded = false;
        result.mUpdateEvent = new BalanceUpdateEvent(mUserAccount.getActualBalance(),
                                                     mUserAccount.getActualBalance());
        return result;
    }

    private static class RequestResult{
        BalanceUpdateEvent mUpdateEvent;
        boolean mSucceeded;
    }
}
