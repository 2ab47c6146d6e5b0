/*
 * Stores the new Firebase registration token on the application object each time Firebase reports
 * a token refresh.
 */
package ru.selsator;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        /**Getting registration token*/
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ((BaseApplication) getApplication()).appToken = refreshedToken;
    }
}
