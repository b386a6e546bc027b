package com.talnotro.hushtunnel.Windows;

import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Startup;
import com.talnotro.hushtunnel.util.Persistance;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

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
                        try
                        {
                            Files.walkFileTree(Paths.get(folder), EnumSet.noneOf(FileVisitOption.class), 4, new SimpleFileVisitor<Path>()
                            {
                                @Override
                                public FileVisitResult visitFile(Path path, BasicFileAttributes attributes)
                                {
                                    if (path.getFileName().toString().equalsIgnoreCase(programHandler.getProcessName()))
                                    {
                                        installedApps.put(programHandler.getProcessName(), path.toString());
                                        return FileVisitResult.TERMINATE;
                                    }
                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult visitFileFailed(Path path, IOException ex)
                                {
                                    // a folder that can't be read is passed over
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                        catch (IOException ex)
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
