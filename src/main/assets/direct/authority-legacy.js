// Placeholder for the legacy direct-play authority script.
