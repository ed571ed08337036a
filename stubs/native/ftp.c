/* Stand-in for the device maker's libFTPAndroid; the natives of each class stand in ftp_<class>.c beside it. */
