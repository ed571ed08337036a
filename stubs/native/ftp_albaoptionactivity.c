/* Stand-in for libFTPAndroid's natives of albasetup.AlbaOptionActivity (the Albatross setup over Wi-Fi): see ftp_setupini.h. */
#include "ftp_setupini.h"

FTP_SETUP_NATIVES(albasetup_AlbaOptionActivity)
