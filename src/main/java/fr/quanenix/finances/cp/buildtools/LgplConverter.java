/*
 * Copies a tree of Java sources to a target tree, rewriting each file's leading comment block from
 * a GPL notice to an LGPL version 3 notice. run starts copyFilesFilter on the two roots. That
 * method recurses through directories and skips any named CVS. For each .java file it splits off
 * the lines before the package declaration, passes them to convertEntete, and writes the result
 * followed by the rest of the file unchanged. The succeded flag collects failures across the
 * recursion, and run ends the JVM with status 1 if any occurred, else 0.
 */
package fr.quanenix.finances.cp.buildtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.channels.FileChannel;

public class LgplConverter
{

  private String srcDir;

  private String targetDir;

  private FileFilter filter;

  /**
   * Set true by run, and cleared by a directory that cannot be listed or by a Java file that fails
   * to copy.
   */
  private boolean succeded;

  /**
   * Despite its name, holds the platform line separator, the same one println writes.
   */
  private static String CRLF = System.getProperty("line.separator");

  public LgplConverter(String srcDir, String targetDir)
  {
    this.srcDir = srcDir;
    this.targetDir = targetDir;
    // Lets through directories and .java files only, so each listing holds nothing else.
    filter = new MyFilter();
  }

  public void run()
  {
    succeded = true;
    copyFilesFilter(srcDir, targetDir);
    if (!succeded)
    {
      System.exit(1);
    }
    System.exit(0);
  }

  private void copyFilesFilter(String src, String target)
  {
    File fSrc = new File(src);
    File fTarget = new File(target);
    // Target directories are created on demand, parents included, before any file is written into
    // them.
    if (!fTarget.exists())
    {
      fTarget.mkdirs();
    }
    File[] files = fSrc.listFiles(filter);
    // listFiles gives null when the source is not a readable directory; that marks a failure, but
    // the walk of the other directories goes on.
    if (files == null)
    {
      System.err.println(fSrc.getAbsolutePath() + " cannot be read");
      succeded = false;
      return;
    }
    for (File f : files)
    {
      if (f.isDirectory())
      {
        if (!f.getName().equals("CVS"))
        {
          copyFilesFilter(f.getAbsolutePath(), new File(fTarget, f.getName())
              .getAbsolutePath());
        }
      }
      else
      {
        if (f.getName().endsWith(".java"))
        {
          try
          {
            // Reads and writes in ISO-8859-1, which maps every byte to one char, so content
            // outside the header keeps its bytes, apart from line endings, which become the
            // platform separator.
            BufferedReader rdr = new BufferedReader(new InputStreamReader(
                new FileInputStream(f),"ISO-8859-1"));
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                new File(fTarget, f.getName())),"ISO-8859-1"));
            StringBuffer entete = new StringBuffer();
            boolean packageReached = false;
            String line;
            // Every line before the first one whose trimmed text starts with "package " is
            // buffered as the header; that line triggers the conversion, and all later lines are
            // copied as they are.
            do
            {
              line = rdr.readLine();
              if (line != null)
              {
                if (!packageReached)
                {
                  if (line.trim().startsWith("package "))
                  {
                    packageReached = true;
                  }
                  else
                  {
                    entete.append(line).append(CRLF);
                  }
                  // Runs once per file: after this, packageReached stays true and later lines take
                  // the else branch.
                  if (packageReached)
                  {
                    // convertir l'entête
                    if (entete.length() < 10)
                    {
                      // A header under 10 characters only triggers this warning; it is still
                      // passed through convertEntete and written.
                      System.err.println(f.getAbsolutePath()+" has no license header");
                    }
                    String s = convertEntete(entete.toString());
                    pw.println(s);
                    pw.println(line);
                  }
                }
                else
                {
                  pw.println(line);
                }
              }
            } while (line != null);
            // A file with no package line is written as its collected lines only, with no
            // conversion.
            if (!packageReached)
            {
              pw.print(entete);
            }
            pw.flush();
            pw.close();
            rdr.close();
          }
          catch (IOException ioEx)
          {
            // An I/O error on a Java file ends the JVM at once with status 1, leaving the rest of
            // the tree uncopied.
            ioEx.printStackTrace(System.err);
            succeded = false;
            System.exit(1);
          }
        }
        else
        {
          try
          {
            FileChannel fChIn = new FileInputStream(f).getChannel();
            FileChannel fChOut = new FileOutputStream(new File(fTarget,
                f.getName())).getChannel();
            fChIn.transferTo(0, fChIn.size(), fChOut);
            fChIn.close();
            fChOut.close();
          }
          catch (Exception ex)
          {

          }
        }
      }
    }
  }

  /**
   * Convertir l'entête
   */
  protected String convertEntete(String entete)
  {
    if (isLicenseGPL(entete))
    {
      StringBuffer out = new StringBuffer();
      out.append("/*").append(CRLF).append(" * Copyright").append(CRLF);
      out.append(" *   2007 Vendo - www.vendo.example").append(CRLF);
      BufferedReader br = new BufferedReader(new StringReader(entete));
      String s = null;
      do
      {
        try
        {
          s = br.readLine();
          if (s != null)
          {
            // Keeps lines like " *   2008 Holder", except the holder written above, so that holder
            // is not copied twice.
            if (s.matches("^ \\*  +[0-9]{4} (?!Vendo ).*$"))
            {
              out.append(s).append(CRLF);
            }
          }
        }
        catch (IOException ioEx)
        {
          // impossible
          ioEx.printStackTrace();
        }
      } while (s != null);
      out.append(" *").append(CRLF);
      out.append(" * This file is part of OBMEVO.").append(CRLF);
      out.append(" *").append(CRLF);
      out
          .append(
              " * OBMEVO is free software; you can redistribute it and/or modify")
          .append(CRLF);
      out
          .append(
              " * it under the terms of the GNU Lesser General Public License as published by")
          .append(CRLF);
      out.append(
          " * the Free Software Foundation; either version 3 of the License, or")
          .append(CRLF);
      out.append(" * (at your option) any later version.").append(CRLF);
      out.append(" *").append(CRLF);
      out
          .append(
              " * OBMEVO is distributed in the hope that it will be useful,")
          .append(CRLF);
      out
          .append(
              " * but WITHOUT ANY WARRANTY; without even the implied warranty of")
          .append(CRLF);
      out.append(
          " * MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the")
          .append(CRLF);
      out.append(" * GNU Lesser General Public License for more details.")
          .append(CRLF);
      out.append(" *").append(CRLF);
      out.append(
          " * You should have received a copy of the GNU Lesser General Public License")
          .append(CRLF);
      out
          .append(
              " * along with OBMEVO; if not, write to the Free Software")
          .append(CRLF);
      out
          .append(
              " * Foundation, Inc., 59 Temple Place, Suite 330, Boston, MA  02111-1307  USA")
          .append(CRLF);
      out.append(" */").append(CRLF);
      return out.toString();
    }
    return entete;
  }

  /**
   * Needs both sentences. An LGPL header says "GNU Lesser General Public License", so it fails the
   * second test, and running the converter over its own output leaves those headers as they are.
   */
  protected boolean isLicenseGPL(String s)
  {
    return s
        .contains("OBMEVO is free software; you can redistribute it and/or modify")
        && s
            .contains("it under the terms of the GNU General Public License as published by");
  }

  public static void main(String[] args)
  {
    // first argument is java root
    // second argument is destination root
    if (args.length == 2)
    {
      File fIn = new File(args[0]);
      File fOut = new File(args[1]);
      new LgplConverter(fIn.getAbsolutePath(), fOut.getAbsolutePath()).run();
    }
  }

  private class MyFilter implements FileFilter
  {
    public boolean accept(File pathname)
    {
      return pathname.isDirectory() || pathname.getName().endsWith(".java");
    }
  }
}
