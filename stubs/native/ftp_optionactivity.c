/* Stand-in for libFTPAndroid's natives of sdsetup.OptionActivity (the NG camera's setup over Wi-Fi): see ftp_setupini.h. */
#include "ftp_setupini.h"

FTP_SETUP_NATIVES(sdsetup_OptionActivity)
