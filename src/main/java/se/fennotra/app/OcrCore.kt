package se.fennotra.app
