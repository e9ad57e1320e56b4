package unnamed

typealias SiteUrls = WebsiteUrls
