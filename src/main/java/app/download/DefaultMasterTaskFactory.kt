package app.download

/**
 * Default factory: each create() returns a new, unbound FileDownloadMasterTask.
 */
object DefaultMasterTaskFactory: FileDownloadMasterTask.MasterTaskFactory {
    override fun create(): FileDownloadMasterTask {
        return FileDownloadMasterTask()
    }
}
