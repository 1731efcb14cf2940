/*
 * Kinds of pen events. Each message class fixes its own value as its Event type, so subscribers
 * can tell messages apart by that type.
 */
package wy.android.vm.vmailib.constant

enum class VMPenEventType {
    ServiceCreateEvent,
    PenElectricEvent,
    PenRecordStateEvent,
    ConnectStatusEvent,
    RecordingContentEvent,
    ScanBleEvent,
    FirmwareUpgradeEvent,
    AudioFilesDirEvent,
    AudioFileDownEvent,
    PilotLampEvent,
    PowerOffEvent,
    NewFileImportEvent,
    DeviceSNEvent,
    DeviceSwitchStatusEvent,
    StorageSpaceEvent,
    BleAudioFileListEvent, // BLE音频文件列表事件
    BleDataSentEvent // BLE数据发送事件
    , BleDataReceivedEvent // BLE数据接收事件
    , FtpInfoReadyEvent // FTP信息准备就绪事件
    , RemoveFileEvent // 删除文件事件
    , CommandResultEvent
    , BleFileDownloadEvent // BLE文件下载进度事件
}
