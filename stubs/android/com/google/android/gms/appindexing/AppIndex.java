// Stand-in for Google Play services' com.google.android.gms.appindexing.AppIndex: app indexing
// reports to Google search, which is not here, so start and end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api();
    public static final IndexApi AppIndexApi = new IndexApi();

    private AppIndex() {
    }

    public static final class IndexApi {
        private IndexApi() {
        }

        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
