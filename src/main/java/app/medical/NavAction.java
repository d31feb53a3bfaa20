package app.medical;

public enum NavAction {
    Back,
    Tab
}
