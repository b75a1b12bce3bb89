package yo.activity;

/**
 * The main screen's dialogs that other screens open: the issue report, and hiding the offers
 * (the rate dialog dismisses itself, nothing else stays open).
 */
public class DialogsController {
    private final MainFragment fragment;

    public DialogsController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void hide() {
        // no dialog of its own stays open
    }

    public void openReportIssue() {
        new ReportSender(fragment).sendSupportEmail();
    }
}
