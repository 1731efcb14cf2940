/*
 * Mutable holder for FTP connection details; port defaults to 8080.
 */
package wy.android.vm.vmailib.bean

class FtpInfo {
    var address: String = ""
    var port: Int = 8080
    var account: String = ""
    var pwd: String = ""
}
