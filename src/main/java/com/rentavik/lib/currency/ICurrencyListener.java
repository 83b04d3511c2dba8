/*
 * Receives balance outcomes; for each response, UpdateCurrencyCallback calls exactly one method
 * per listener.
 */
package com.rentavik.lib.currency;

import com.rentavik.lib.currency.event.BalanceUpdateEvent;

public interface ICurrencyListener {
    void didUpdateBalance(BalanceUpdateEvent balanceUpdateEvent);
    void didFailToUpdateBalance(BalanceUpdateEvent balanceUpdateEvent);
}
