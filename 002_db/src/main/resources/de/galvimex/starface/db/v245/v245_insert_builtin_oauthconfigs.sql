INSERT INTO oauthconfig (name, authorizationurl, tokenurl, scope, builtin, identityprovider) VALUES
    ('microsoft', 'https://login.microsoftonline.com/common/oauth2/v2.0/authorize',
     'https://login.microsoftonline.com/common/oauth2/v2.0/token', 'openid email offline_access', true, true),
    ('google', 'https://accounts.google.com/o/oauth2/v2/auth',
     'https://oauth2.googleapis.com/token', 'openid email', true, true);
