// Placeholder for the direct-play client script.
