package com.rentavik.lib.currency.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The server's answer to an account info request, read with Jackson; status "0" means success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountInfoResponse {

  /**
   * Jackson fills these public fields by their names; unknown fields are skipped rather than
   * failing the read.
   */
  public String statusCode;
  public AccountBean[] accounts;

  public String getStatusCode() {
    return statusCode;
  }

  public AccountBean[] getAccounts() {
    return accounts;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class AccountBean {

    /**
     * A primitive, so a balance missing from the answer reads as 0.
     */
    public int balance;

    public int getBalance() {
      return balance;
    }
  }
}
