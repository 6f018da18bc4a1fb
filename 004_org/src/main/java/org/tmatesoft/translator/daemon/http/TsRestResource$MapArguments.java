package org.tmatesoft.translator.daemon.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown JSON fields are ignored, so extra client fields do not fail the request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TsRestResource$MapArguments {
  private List<String> paths;
  private String author;

  public List<String> getPaths() {
    return this.paths;
  }

  public String getAuthor() {
    return this.author;
  }

  public void setPaths(List<String> paths) {
    this.paths = paths;
  }

  public void setAuthor(String author) {
    this.author = author;
  }
}
