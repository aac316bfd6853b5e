// Stand-in for Google Play services' com.google.android.gms.appindexing.Thing (a no-op value).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {
    private Thing() {
    }

    public static final class Builder {
        /**
         * The name and address are dropped here; the library's builder keeps them in the built
         * Thing.
         */
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
