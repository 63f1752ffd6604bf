/*
 * Declares a model contract for loading help center settings and searching articles.
 */
package zendesk.support.guide;

import c.e.e.f_2;

import java.util.List;

import zendesk.support.HelpCenterSettings;
import zendesk.support.SearchArticle;

public interface HelpCenterMvp$Model {

        void getSettings(f_2<HelpCenterSettings> callback);


        /**
         * Filters by category ids, section ids and label names, together with free query text.
         */
        void search(List<Long> categoryIds,
                           List<Long> sectionIds,
                           String queryText,
                           String[] labelNames,
                           f_2<List<SearchArticle>> callback);

    }
