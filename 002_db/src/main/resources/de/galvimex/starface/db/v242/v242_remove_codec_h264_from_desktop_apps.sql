-- 108 and 109 are the phone types of the Windows and Mac apps.
UPDATE sipaccount SET allow = array_to_string(array_remove(string_to_array(allow, ','), 'h264'), ',')
WHERE phoneconfigid IN (SELECT id FROM phoneconfig WHERE phoneid IN (108, 109));
