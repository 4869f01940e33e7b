// Placeholder for the direct-play message codec.
