package com.talnotro.hushtunnel.Windows;

import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Startup;
import com.talnotro.hushtunnel.util.Persistance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

public class WindowsStartup implements Startup
{

    @Override
    public void getInstalledPrograms()
    {
        String[] folders = {System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"), System.getenv("APPDATA")};
        for (Class<?> handler : WindowsHandlers.class.getClasses())
        {
            try
            {
                ProgramHandler programHandler = (ProgramHandler) handler.newInstance();
                for (String folder : folders)
                {
                    if (folder != null && !installedApps.containsKey(programHandler.getProcessName()))
                    {
                        try (Stream<Path> files = Files.find(Paths.get(folder), 4,
                                (path, attributes) -> path.getFileName().toString().equalsIgnoreCase(programHandler.getProcessName())))
                        {
                            Optional<Path> executable = files.findFirst();
                            if (executable.isPresent())
                            {
                                installedApps.put(programHandler.getProcessName(), executable.get().toString());
                            }
                        }
                        catch (IOException | UncheckedIOException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            catch (InstantiationException ex)
            {
                ex.printStackTrace();
            }
            catch (IllegalAccessException ex)
            {
                ex.printStackTrace();
            }
        }
        Persistance.save(installedApps, ".hushtunnel/installed_programmes");
    }
}
