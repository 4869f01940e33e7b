// Placeholder for the direct-play authority script.
