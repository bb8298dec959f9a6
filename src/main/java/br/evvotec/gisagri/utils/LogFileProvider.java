package br.evvotec.gisagri.utils;

import androidx.core.content.FileProvider;

/**
 * Its own subclass, so it can be declared as a separate provider entry.
 */
public class LogFileProvider extends FileProvider
{
    // This class is intentionally empty.
    // The FileProvider class's functionality is controlled by XML.
}
