/*
 * Callbacks through which GIABService reports validity, expiry and billing errors.
 */
package com.mitavio.payment.google;

public interface IABStatusListener {

    void onValidityFound(Validity validity);

    void onValidityExpiryFound();

    void onExceptionHappened(String reason, boolean isTecnical);

}
