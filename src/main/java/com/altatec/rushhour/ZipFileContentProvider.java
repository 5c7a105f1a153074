package com.altatec.rushhour;

import com.android.vending.expansion.zipfile.APEZProvider;

public class ZipFileContentProvider extends APEZProvider {
    /**
     * Provides the public authority string to the {@link
     * com.android.vending.expansion.zipfile.APEZProvider}.
     * 
     * @return the unique authority string for your {@code APEZProvider}.
     */
    @Override
    public String getAuthority() {
        // Must equal the authority declared for this provider in the manifest, or its content URIs
        // won't resolve.
        return "com.altatec.rushhour.provider.ZipFileContentProvider";
    }
}
