/*
 * Declares a model contract for listing articles, either for one section or across category and
 * section ids, with both narrowed by label names.
 */
package zendesk.support.guide;

import c.e.e.f_2;

import java.util.List;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

public interface HelpMvp$Model {

        void getArticlesForSection(SectionItem sectionItem,
                                   String[] labelNames,
                                   f_2<List<ArticleItem>> callback);


        /**
         * Its final parameter is typed with HelpItem elements rather than ArticleItem, unlike the
         * section-based method.
         */
        void getArticles(List<Long> categoryIds,
                                List<Long> sectionIds,
                                String[] labelNames,
                                f_2<List<HelpItem>> callback);

    }
