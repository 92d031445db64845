/*
 * Implements the Apache HttpClient NTLMEngine by letting jcifs build both messages and
 * Base64-encoding their bytes. The Type 1 flags offer 56- and 128-bit keys, NTLM2 session security
 * and always-sign, and ask for a target name. The Type 3 reply takes its flags from the decoded
 * server challenge rather than from TYPE_1_FLAGS.
 */
package com.torvoria.attendancemanager;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for NTLMScheme, made by jcifs: Type 1 (negotiate) and Type 3 (the answer to the
 * server's Type 2 challenge), Base64 encoded.
 */
public class JCIFSEngine implements NTLMEngine {

    private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56
            | NtlmFlags.NTLMSSP_NEGOTIATE_128
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
            | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        Type1Message type1 = new Type1Message(TYPE_1_FLAGS, domain, workstation);
        return Base64.encode(type1.toByteArray());
    }

    @Override
    public String generateType3Msg(String username, String password, String domain,
                                   String workstation, String challenge) throws NTLMEngineException {
        Type2Message type2;
        // A challenge that jcifs cannot parse is rethrown as NTLMEngineException, so the auth
        // scheme reports it like any other NTLM failure.
        try {
            type2 = new Type2Message(Base64.decode(challenge));
        } catch (IOException e) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", e);
        }
        // The Unicode bit is cleared from the challenge's flags, so the reply is built with OEM
        // rather than Unicode strings.
        int flags = type2.getFlags() & ~NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE;
        Type3Message type3 = new Type3Message(type2, password, domain, username, workstation, flags);
        return Base64.encode(type3.toByteArray());
    }
}
