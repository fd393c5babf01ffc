// Stand-in for the Firebase push client's instance id: the token is a random id made once and
// kept for the life of the installed process, instead of one issued by a push server.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    public String getToken()
    {
        return token;
    }
}
