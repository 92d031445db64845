/*
 * Builds an NTLM authentication scheme for the HTTP client, backed by a new JCIFSEngine, each time
 * one is requested.
 */
package com.torvoria.attendancemanager;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }
}
